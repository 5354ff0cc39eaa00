/*
 * Finds the time zone of a coordinate pair with one blocking HTTP GET to the geonames timezoneJSON
 * service, then turns the timezoneId field of the JSON reply into a TimeZone. A non-200 status, an
 * I/O error or a JSON error all reach the caller as RetrieveError, and the connection is
 * disconnected whenever one was opened. Being blocking network I/O, it cannot run on Android's
 * main thread.
 */
package org.tordarex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneRetriever {

	public static final String TAG = "TimeZoneRetriever";

	public static TimeZone retrieveTimezone(double lat, double lon)
			throws RetrieveError {
		HttpURLConnection connection = null;
		try {
			URL url = constructURL(lat, lon);
			Log.d(TAG, "Retrieving timezone, URI: " + url.toString());

			connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");

			int HttpResult = connection.getResponseCode();
			// This RetrieveError is not caught by the catch below, which handles only IOException
			// and JSONException, so it reaches the caller unchanged.
			if (HttpResult != HttpURLConnection.HTTP_OK) {
				throw new RetrieveError(
						"HTTP error when performing HTTP GET. Http response code: "
								+ HttpResult);
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String inputLine;
			String res = "";
			// Lines are joined without separators, which keeps the JSON parseable.
			while ((inputLine = in.readLine()) != null) {
				res += inputLine;
			}
			in.close();
			Log.d(TAG, "Retrieved JSON data: " + res);

			/*
			 * { "sunrise": "2017-02-01 07:06", "lng": 28.9192473, "countryCode":
			 * "TR", "gmtOffset": 3, "rawOffset": 2, "sunset":
			 * "2017-02-01 17:40", "timezoneId": "Europe/Istanbul", "dstOffset":
			 * 3, "countryName": "Turkey", "time": "2017-01-08 09:01", "lat":
			 * 41.0082376 }
			 */

			JSONObject jObj = new JSONObject(res);
			Log.d(TAG, jObj.getString("timezoneId"));

			// TimeZone.getTimeZone returns GMT for an id it does not recognize instead of failing.
			return TimeZone.getTimeZone(jObj.getString("timezoneId"));

		} catch (IOException | JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			throw new RetrieveError(
					"URISyntaxException while trying to retrieve Timezone: "
							+ e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static URL constructURL(double lat, double lon)
			throws MalformedURLException {
		// The base address can be overridden with the timezone.url system property; lat and lon
		// are appended with Double's default string form.
		return new URL(System.getProperty("timezone.url", "https://api.geonames.org")
						+ "/timezoneJSON?lat=" + lat
						+ "&lng=" + lon + "&style=full&username=YOUR_GEONAMES_USERNAME");
	}

}
