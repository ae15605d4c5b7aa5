package com.elvelin.agnihotra;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's own location, the IP-based fallback location and the terrain height at a
 * point.  A denied, missing or failing location source simply returns no fix, so the
 * {@link LocationFinder} can carry the chain on.
 *
 * <p>The device fix starts from the newest <b>last known</b> location and then collects
 * updates from every enabled provider for up to {@code timeoutMs}; once a first update
 * arrives the window stays open one more second and the most precise update wins.  The
 * wait is a bounded poll loop and must run on a background thread.</p>
 *
 * <p>This class never prompts for permission.  A denial is reported as a normal outcome
 * ({@link Fix#denied}), not a crash.</p>
 */
public final class Location {

    private Location() {}

    /**
     * One device fix.  {@code ok} means {@code lat}/{@code lon}/{@code radiusM} are valid;
     * otherwise {@code error} explains why there is no fix.
     */
    public static final class Fix {
        public boolean ok;
        public boolean denied;     // true when the location permission is not granted
        public double lat;
        public double lon;
        public float radiusM;      // horizontal accuracy radius in metres
        public String error = "";  // human reason when ok is false
    }

    private static final long POLL_MS = 100;          // poll interval
    private static final long FIX_GRACE_MS = 1000;    // keep collecting this long after the first update
    private static final long MIN_TIME_MS = 1000;     // listener update period
    private static final float MIN_DISTANCE_M = 0;    // any movement is fine - we only want one fix

    // The three location providers, most precise first.  'passive' reports whatever the
    // system's other apps already obtained, at no cost.
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
    };

    /*
     * Gathers the updates the providers report during a deviceLocation window, from any
     * thread.
     */
    private static final class Collector {
        final List<android.location.Location> fixes =
                Collections.synchronizedList(new ArrayList<android.location.Location>());
        volatile long firstMs;

        void add(android.location.Location loc) {
            // firstMs is set before the fix is added, so a poller that sees hasFix() true also
            // sees firstMs set. Updates arrive only on the main looper, so this check-then-set has
            // a single writer.
            if (firstMs == 0) firstMs = SystemClock.elapsedRealtime();
            fixes.add(loc);
        }

        boolean hasFix() {
            return !fixes.isEmpty();
        }

        android.location.Location mostPrecise() {
            // A synchronized list must be locked by hand while iterating, because the listener may
            // add an update at the same moment.
            synchronized (fixes) {
                android.location.Location best = null;
                for (android.location.Location l : fixes) {
                    // A lower accuracy radius is better, and on a tie the earlier update stays.
                    // Returns null only when nothing was added.
                    if (best == null || l.getAccuracy() < best.getAccuracy()) best = l;
                }
                return best;
            }
        }
    }

    /**
     * Gets the most precise fix the device can give by the time the window closes, or
     * {@link Fix#ok} false with {@link Fix#error} set.  Takes the newest last known
     * location of the enabled providers, then collects updates from all of them for up
     * to {@code timeoutMs}, stopping one second after the first update; the most accurate
     * update replaces the last known location.  Must not be called on the main thread.
     *
     * @param context context used for the permission check
     * @param timeoutMs longest window to wait for a fix, in milliseconds
     * @return the fix, or a failure explanation
     */
    public static Fix deviceLocation(Context context, long timeoutMs) {
        Fix out = new Fix();
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough to try. A provider the grant does not cover fails inside the
        // catches below and simply reports nothing.
        if (!fine && !coarse) {
            out.denied = true;
            out.error = "the location permission is not granted";
            return out;
        }
        LocationManager lm = context.getSystemService(LocationManager.class);
        if (lm == null) {
            out.error = "no location service on this device";
            return out;
        }

        // 1. Last known fixes up front: the newest one is the answer if no update comes.
        android.location.Location best = null;
        for (String p : PROVIDERS) {
            android.location.Location l = null;
            try {
                if (lm.isProviderEnabled(p)) l = lm.getLastKnownLocation(p);
            } catch (Exception ignore) {
                l = null;
            }
            // The newest fix time wins here, not accuracy, so a stale precise fix loses to a fresh
            // coarse one.
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }

        // 2. Collect fresh updates for the window; the listener is called on the main
        //    looper while this thread polls the collector.
        final Collector collector = new Collector();
        // One shared instance, because removeUpdates needs this same listener to stop every
        // provider.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location l) {
                if (l != null) collector.add(l);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        for (String p : PROVIDERS) {
            try {
                if (lm.isProviderEnabled(p))
                    lm.requestLocationUpdates(p, MIN_TIME_MS, MIN_DISTANCE_M, listener,
                            Looper.getMainLooper());
            } catch (Exception ignore) {
                // No such provider on this device - it just will not report.
            }
        }
        try {
            // elapsedRealtime is monotonic, so a wall-clock change cannot stretch or cut the
            // window. With timeoutMs 12000 and a first update at 3000 ms, the loop ends near 4000
            // ms, give or take one 100 ms poll.
            final long deadlineMs = SystemClock.elapsedRealtime() + timeoutMs;
            while (SystemClock.elapsedRealtime() < deadlineMs) {
                // After the first update, keep collecting for a short grace so a more
                // precise provider still gets a chance to report.
                if (collector.hasFix()
                        && SystemClock.elapsedRealtime() - collector.firstMs >= FIX_GRACE_MS) break;
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and whatever arrived so far
                    // is still used.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            try {
                // This sits in finally so the providers stop even when the loop throws; otherwise
                // they would keep reporting into an abandoned collector.
                lm.removeUpdates(listener);
            } catch (Exception ignore) {
                // non-fatal
            }
        }
        // Any fresh update beats every last known location, even a more precise one.
        if (collector.hasFix()) best = collector.mostPrecise();
        if (best == null) {
            out.error = "no location from the device";
            return out;
        }
        double lat = best.getLatitude();
        double lon = best.getLongitude();
        // NaN, infinite, out-of-range and exactly 0,0 coordinates all count as no fix.
        if (Double.isNaN(lat) || Double.isInfinite(lat) || Double.isNaN(lon) || Double.isInfinite(lon)
                || Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0 || (lat == 0.0 && lon == 0.0)) {
            out.error = "no location from the device";
            return out;
        }
        out.ok = true;
        out.lat = lat;
        out.lon = lon;
        out.radiusM = best.getAccuracy();
        return out;
    }

    /** One IP-location answer. */
    public static final class IpFix {
        public boolean ok;
        public double lat;
        public double lon;
        public String country = "";   // lower-case country code
        public String name = "";      // "city, region, country" as far as known
        public String error = "";
    }

    /**
     * Resolves the device's location from its public IP address - the fallback for a
     * phone with no usable location fix but an internet connection.  Tries two keyless
     * providers in turn and reads latitude/longitude (numbers or numeric strings) from
     * the first that gives both.  Must not be called on the main thread.
     *
     * @return the coarse fix, or a failure explanation
     */
    public static IpFix ipLocation() {
        IpFix res = new IpFix();

        // Provider 1.
        JSONObject json = readJson(Geo.httpGet("ipapi.co", "/json/"));
        double lat = Double.NaN;
        double lon = Double.NaN;
        if (json != null) {
            lat = optNumber(json, "latitude");
            lon = optNumber(json, "longitude");
        }
        // Provider 2 - fallback when the first gave no usable coordinates.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            json = readJson(Geo.httpGet("get.geojs.io", "/v1/ip/geo.json"));
            if (json != null) {
                lat = optNumber(json, "latitude");
                lon = optNumber(json, "longitude");
            }
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                res.error = "no answer";
                return res;
            }
        }
        res.lat = lat;
        res.lon = lon;
        if (json != null) {
            // The name fields come from whichever provider gave the coordinates.
            res.country = json.optString("country_code", "").toLowerCase(Locale.ROOT);
            String city = json.optString("city", "");
            String region = json.optString("region", "");
            String country = json.optString("country_name", "");
            // Falls back to the plain "country" key when "country_name" is absent.
            if (country.isEmpty()) country = json.optString("country", "");
            // City "Pune", region "Maharashtra", country "India" gives "Pune, Maharashtra, India".
            // A region equal to the city is dropped, so "Delhi", "Delhi", "India" gives "Delhi,
            // India".
            StringBuilder sb = new StringBuilder(city);
            if (!region.isEmpty() && !region.equals(city)) {
                sb.append(sb.length() != 0 ? ", " + region : region);
            }
            if (!country.isEmpty()) sb.append(sb.length() != 0 ? ", " + country : country);
            res.name = sb.toString();
        }
        // Out-of-range coordinates or exactly 0,0 count as failure.
        if (Double.isNaN(res.lat) || Double.isInfinite(res.lat)
                || Double.isNaN(res.lon) || Double.isInfinite(res.lon)
                || Math.abs(res.lat) > 90 || Math.abs(res.lon) > 180
                || (res.lat == 0 && res.lon == 0)) {
            res.error = "implausible answer";
            return res;
        }
        res.ok = true;
        return res;
    }

    /**
     * Reads the terrain height above sea level at a point, in metres, from the
     * open-meteo elevation endpoint.  Returns {@code false} on any failure or an
     * implausible answer; the caller keeps whatever height it already had.  The
     * coordinate is rounded to 5 decimals first.
     *
     * @param lat degrees (rounded before use)
     * @param lon degrees (rounded before use)
     * @param out a one-element array receiving the height in metres on success
     * @return whether the height is known
     */
    public static boolean elevation(double lat, double lon, double[] out) {
        // Rounding to 5 decimals is about 1.1 m of latitude; for example, 18.5204303 becomes
        // 18.52043.
        double rLat = Math.round(lat * 100000.0) / 100000.0;
        double rLon = Math.round(lon * 100000.0) / 100000.0;
        JSONObject json = readJson(Geo.httpGet("api.open-meteo.com",
                "/v1/elevation?latitude=" + fmt5(rLat) + "&longitude=" + fmt5(rLon)));
        if (json == null) return false;
        JSONArray arr = json.optJSONArray("elevation");
        if (arr == null || arr.length() == 0) return false;
        Object v = arr.opt(0);
        // Only a numeric first entry counts, so a null or string entry fails.
        if (!(v instanceof Number)) return false;
        double h = ((Number) v).doubleValue();
        // Heights beyond plus or minus 12000 m are treated as implausible.
        if (Double.isNaN(h) || Double.isInfinite(h) || Math.abs(h) > 12000.0) return false;
        out[0] = h;
        return true;
    }

    /**
     * A missing key, JSON null or non-numeric string gives NaN, which callers treat as absent.
     * Both "18.52" and 18.52 give 18.52, while "Infinity" parses and is rejected later by the
     * range checks.
     */
    private static double optNumber(JSONObject j, String key) {
        Object v = j.opt(key);
        if (v == null || v == JSONObject.NULL) return Double.NaN;
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /**
     * A failed request (null body) or malformed JSON gives null.
     */
    private static JSONObject readJson(String body) {
        if (body == null) return null;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static String fmt5(double v) {
        // Locale.US keeps the decimal separator a '.', which a comma-decimal device locale would
        // otherwise change inside the query string.
        return String.format(Locale.US, "%.5f", v);
    }
}
