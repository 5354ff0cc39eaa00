/*
 * Stand-in for the two web services that the app calls and that can't be reached here: the
 * prayer-times calendar service (/v1/calendar) and the time-zone service (/timezoneJSON). Prayer
 * times are computed with the adhan package, the zone of a place with the timeshape package.
 * Run: java -cp <test class path> org.tordarex.stubs.WebServices <port>
 */
package org.tordarex.stubs;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.iakovlev.timeshape.TimeZoneEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebServices {

    private static final DateTimeFormatter TIMING = DateTimeFormatter.ofPattern("HH:mm (z)");
    private static TimeZoneEngine engine;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/calendar", exchange -> answer(exchange, true));
        server.createContext("/timezoneJSON", exchange -> answer(exchange, false));
        server.start();
        System.out.println("Web services stand-in listening on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, boolean calendar) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            // The zone answer holds only timezoneId and ignores any other query parameter. The
            // public time-zone service requires a username and also returns offsets, country code,
            // sunrise and sunset.
            body = calendar ? calendar(query) : "{\"timezoneId\":\"" + zoneOf(place(query, "lat", "lng")).getId() + "\"}";
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "{\"code\":400,\"status\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Every day of the month at the place, on one line. */
    private static String calendar(Map<String, String> query) {
        double[] place = place(query, "latitude", "longitude");
        int month = (int) number(query, "month"), year = (int) number(query, "year");
        int method = (int) number(query, "method");
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("Invalid month");
        }
        CalculationParameters params;
        // Method 0 sets Fajr at 16° and Isha at 14° but leaves Maghrib at sunset. The public
        // calendar service's method 0 also puts Maghrib 4° below the horizon, so its Maghrib comes
        // later. Any method other than 0 or 1 gets a 400 here, while the public service accepts
        // many more.
        if (method == 0) {
            params = new CalculationParameters(16.0, 14.0);
        } else if (method == 1) {
            params = CalculationMethod.KARACHI.getParameters();
        } else {
            throw new IllegalArgumentException("Invalid method");
        }
        ZoneId zone = zoneOf(place);
        Coordinates coordinates = new Coordinates(place[0], place[1]);
        // Each day carries only these timings and a noon timestamp. The public calendar service
        // also returns Midnight and the night thirds, readable, Gregorian and Hijri dates, and a
        // meta block.
        StringBuilder json = new StringBuilder("{\"code\":200,\"status\":\"OK\",\"data\":[");
        for (int day = 1; day <= YearMonth.of(year, month).lengthOfMonth(); day++) {
            PrayerTimes times = new PrayerTimes(coordinates, new DateComponents(year, month, day), params);
            long noon = LocalDate.of(year, month, day).atTime(12, 0).atZone(zone).toEpochSecond();
            json.append(day > 1 ? "," : "").append("{\"timings\":{")
                    .append(timing("Fajr", times.fajr, zone)).append(',')
                    .append(timing("Sunrise", times.sunrise, zone)).append(',')
                    .append(timing("Dhuhr", times.dhuhr, zone)).append(',')
                    .append(timing("Asr", times.asr, zone)).append(',')
                    // adhan's Maghrib carries no adjustment with these methods: it is the sunset.
                    .append(timing("Sunset", times.maghrib, zone)).append(',')
                    .append(timing("Maghrib", times.maghrib, zone)).append(',')
                    .append(timing("Isha", times.isha, zone)).append(',')
                    .append(timing("Imsak", new Date(times.fajr.getTime() - 10 * 60 * 1000), zone))
                    .append("},\"date\":{\"timestamp\":\"").append(noon).append("\"}}");
        }
        return json.append("]}").toString();
    }

    private static String timing(String name, Date time, ZoneId zone) {
        return "\"" + name + "\":\"" + TIMING.format(time.toInstant().atZone(zone)) + "\"";
    }

    private static synchronized ZoneId zoneOf(double[] place) {
        if (engine == null) {
            engine = TimeZoneEngine.initialize();
        }
        return engine.query(place[0], place[1]).orElseThrow(() -> new IllegalArgumentException("No time zone here"));
    }

    /** Latitude and longitude, each within its range. */
    private static double[] place(Map<String, String> query, String latName, String lonName) {
        double lat = number(query, latName), lon = number(query, lonName);
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new IllegalArgumentException("Coordinates out of range");
        }
        return new double[] {lat, lon};
    }

    private static double number(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing " + name);
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed " + name);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
