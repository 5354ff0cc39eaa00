/*
 * Stand-in for the device's geocoding service: a Robolectric shadow of android.location.Geocoder
 * that answers getFromLocationName from places.csv beside it (name, country, latitude,
 * longitude), matching the name without regard to case.
 */
package org.tordarex.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        try (BufferedReader places = new BufferedReader(new InputStreamReader(
                ShadowGeocoder.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = places.readLine()) != null && found.size() < maxResults) {
                String[] place = line.split(",");
                // Android's Geocoder throws IllegalArgumentException for a null name. This stub
                // instead fails with a NullPointerException at trim, and only once places.csv has
                // a line.
                if (place[0].equalsIgnoreCase(locationName.trim())) {
                    Address address = new Address(Locale.getDefault());
                    address.setLocality(place[0]);
                    address.setCountryName(place[1]);
                    address.setLatitude(Double.parseDouble(place[2]));
                    address.setLongitude(Double.parseDouble(place[3]));
                    found.add(address);
                }
            }
        }
        return found;
    }
}
