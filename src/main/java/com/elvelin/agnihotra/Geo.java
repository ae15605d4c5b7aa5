/*
 * Fetches text over HTTPS and turns OpenStreetMap Nominatim replies into Place objects. reverse
 * and search each build a query path, wait in nominatimThrottle, fetch through httpGet (which
 * keeps at most MAX_BODY_BYTES via readBody), parse the JSON and fill Places through parsePlace.
 * The only shared state is NOMINATIM_LAST_MS, the stamp of the last admitted request, which every
 * caller of the throttle reads and claims. Failures come back as null, false or an empty list
 * rather than as exceptions.
 */
package com.elvelin.agnihotra;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small HTTPS GET helper and a plain-Java OpenStreetMap Nominatim client
 * for reverse/forward geocoding.
 *
 * Failed requests are logged and reported as null/false (or an empty list).
 */
public final class Geo {
    public static final String USER_AGENT = "AgnihotraTimes/2.0 (https://times.example/; info@times.example)";

    private static final String TAG = "AgnihotraGeo";
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int MAX_BODY_BYTES = 4 * 1024 * 1024;
    /**
     * Elapsed-realtime millis of the last request admitted by nominatimThrottle; starting from 0,
     * the first call passes at once unless the device booted less than 1.1 s ago.
     */
    private static final AtomicLong NOMINATIM_LAST_MS = new AtomicLong(0);

    private Geo() {}

    /**
     * Result holder: lat/lon are decimal degrees parsed from Nominatim strings, name is
     * display_name and country is address.country_code, empty when absent.
     */
    public static final class Place {
        public double lat, lon;
        public String name = "", country = "";
    }

    /**
     * One HTTPS GET.
     * Returns the response body on HTTP 200, null on every other outcome.
     */
    public static String httpGet(String host, String path) {
        HttpURLConnection conn = null;
        try {
            // The base address can point at a local stand-in (see stubs/).
            String base = System.getProperty("agnihotra.http.base", "https://" + host);
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Error statuses are still drained, from the error stream, before disconnecting;
            // getErrorStream can give null, which readBody treats as an empty body.
            java.io.InputStream stream = code >= 200 && code < 300
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            byte[] body = readBody(stream);
            // Only exactly 200 yields text; other 2xx codes such as 204 are read and then reported
            // as null.
            return code == 200 ? new String(body, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            Log.w(TAG, "the request to " + host + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static byte[] readBody(java.io.InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at end of stream or once MAX_BODY_BYTES are held, so a longer body comes back cut
        // to 4 MiB; with 4,190,000 bytes held the next read asks for 4,304 bytes, not 8,192.
        while (out.size() < MAX_BODY_BYTES) {
            int want = Math.min(buffer.length, MAX_BODY_BYTES - out.size());
            int got = stream == null ? -1 : stream.read(buffer, 0, want);
            if (got < 0) break;
            out.write(buffer, 0, got);
        }
        return out.toByteArray();
    }

    /**
     * A process-wide limiter: at most one Nominatim request every 1.1 s,
     * even when several threads race for it.
     */
    public static void nominatimThrottle() {
        final long MIN_INTERVAL_MS = 1100;
        // Wait until 1.1 s have passed, then claim the slot with compareAndSet; if another thread
        // claimed it first, the CAS fails and the loop re-checks. Example: last 5000, now 5600
        // gives 600 < 1100, so sleep 40 ms and retry; at now 6100 the gap is 1100 and the claim is
        // tried.
        while (true) {
            long now = android.os.SystemClock.elapsedRealtime();
            long last = NOMINATIM_LAST_MS.get();
            if (now - last < MIN_INTERVAL_MS) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                continue;
            }
            if (NOMINATIM_LAST_MS.compareAndSet(last, now)) {
                return;
            }
        }
    }

    /** Reverse lookup; the coordinates are rounded to whole degrees before sending. */
    public static boolean reverse(double lat, double lon, Place out) {
        // 48.86 rounds to 48 and -122.42 to -122; fmt5 then prints 48.00000 and -122.00000, so the
        // server only sees whole degrees.
        long roundedLat = Math.round(lat);
        long roundedLon = Math.round(lon);
        String path = "/reverse?lat=" + fmt5(roundedLat) + "&lon=" + fmt5(roundedLon)
                + "&format=jsonv2&zoom=3&addressdetails=1";
        nominatimThrottle();
        String body = httpGet("nominatim.openstreetmap.org", path);
        if (body == null) return false;
        JSONObject json = readJson(body);
        if (json == null) return false;
        return parsePlace(json, out);
    }

    /** Forward search, at most 8 results. */
    public static List<Place> search(String query) {
        // A null query throws NullPointerException in urlEncode before any request or throttle
        // wait.
        String path = "/search?q=" + urlEncode(query) + "&format=jsonv2&addressdetails=1&limit=8";
        nominatimThrottle();
        String body = httpGet("nominatim.openstreetmap.org", path);
        List<Place> results = new ArrayList<>();
        if (body == null) return results;
        JSONArray arr = readJsonArray(body);
        if (arr == null) return results;
        // Non-object entries and entries without usable lat, lon or display_name are dropped, so
        // the list can be shorter than the reply.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Place p = new Place();
            if (parsePlace(o, p)) results.add(p);
        }
        return results;
    }

    /**
     * All three fields must be non-empty and both coordinates must parse; only then is out
     * written, so a failed parse leaves out untouched.
     */
    private static boolean parsePlace(JSONObject json, Place out) {
        String lat = json.optString("lat", "");
        String lon = json.optString("lon", "");
        String name = json.optString("display_name", "");
        if (lat.isEmpty() || lon.isEmpty() || name.isEmpty()) return false;
        double parsedLat;
        double parsedLon;
        try {
            parsedLat = Double.parseDouble(lat);
            parsedLon = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            return false;
        }
        out.lat = parsedLat;
        out.lon = parsedLon;
        out.name = name;
        // Cleared first so a reused Place does not keep an old code when the reply has no address.
        out.country = "";
        JSONObject address = json.optJSONObject("address");
        if (address != null) out.country = address.optString("country_code", "");
        return true;
    }

    public static String urlEncode(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        final String HEX = "0123456789ABCDEF";
        StringBuilder out = new StringBuilder(utf8.length + 8);
        for (byte b : utf8) {
            int c = b & 0xFF;
            // Unreserved characters pass through, space becomes '+', every other UTF-8 byte
            // becomes upper-case %XX; "São Paulo" encodes as S%C3%A3o+Paulo.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(b & 0xF));
            }
        }
        return out.toString();
    }

    private static String fmt5(double v) {
        // Locale.US keeps the decimal point a '.', even after Lang.apply has set a default locale,
        // such as German, that would print a comma.
        return String.format(java.util.Locale.US, "%.5f", v);
    }

    private static JSONObject readJson(String body) {
        if (body == null) return null;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONArray readJsonArray(String body) {
        if (body == null) return null;
        try {
            return new JSONArray(body);
        } catch (Exception e) {
            return null;
        }
    }
}
