package com.elvelin.agnihotra;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The location chain: the device fix, then the IP fix (when {@code allow_ip} permits and
 * the device has none), then reverse geocoding, timezone/DST defaults and the terrain
 * height.  The work runs on a background thread; {@link #locate} reports on the main
 * thread, {@link #resolvePlace} saves and broadcasts {@link #ACTION_PLACE_RESOLVED}.
 */
public final class LocationFinder {

    private LocationFinder() {}

    // How long the chain waits for the device to produce a fix.
    private static final long DEVICE_TIMEOUT_MS = 12_000;

    // Log tag for the background place resolve.
    private static final String TAG = "AgnihotraLoc";

    /**
     * Outcome of {@link #locate}, delivered on the main thread: the filled settings copy,
     * whether a location was found, and the status ("denied" or "offline" on failure,
     * empty on success).
     */
    public interface Callback {
        void onLocated(Settings settings, boolean ok, String status);
    }

    /** Outcome of one chain run. */
    private static final class Result {
        boolean denied;
        boolean ok;
        String status = "";   // "denied" | "offline" on failure
    }

    /**
     * Runs the full chain off the main thread on a copy of the stored settings and
     * delivers the outcome on the main thread.  Never persists - the caller decides
     * whether to save the copy.
     *
     * @param ctx           any context
     * @param userInitiated whether the user asked for the location
     * @param cb            callback invoked on the main thread when the chain is done
     */
    public static void locate(Context ctx, boolean userInitiated, Callback cb) {
        // Work on a copy so the chain never touches the stored object.
        Settings res = Settings.copy(Settings.get(ctx));
        // The copy is taken on the calling thread before the worker starts. The worker fills it,
        // and the post hands it to the main thread only after the chain is done.
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result r = runChain(ctx, res, userInitiated);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onLocated(res, r.ok, r.status);
                    }
                });
            }
        }).start();
    }

    /**
     * Resolves the given coordinates in the background - the geocoded name, the terrain
     * height and, with {@code auto_tz}, the timezone/DST defaults - and saves them,
     * reschedules the reminders and broadcasts {@link #ACTION_PLACE_RESOLVED}.
     *
     * @param ctx       any context (the application context is kept)
     * @param lat       latitude
     * @param lon       longitude
     * @param source    location source stored with the coordinates
     * @param withName  whether the geocoded name may replace the stored name
     */
    public static void resolvePlace(Context ctx, double lat, double lon, int source,
            boolean withName) {
        // Only the application context is held, so the thread does not keep an Activity alive.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geo.Place place = new Geo.Place();
                    boolean reversed = Geo.reverse(lat, lon, place);
                    String name = "";
                    String country = reversed && place.country != null ? place.country : "";
                    if (reversed && place.name != null) name = shortName(place.name);
                    double[] h = new double[1];
                    boolean elevKnown = Location.elevation(lat, lon, h);
                    // The stored settings are read after the slow network calls, so changes saved
                    // meanwhile to other fields are kept.
                    Settings cur = Settings.copy(Settings.get(app));
                    cur.lat = lat;
                    cur.lon = lon;
                    cur.source = source;
                    // The name is only taken when the geocoder also knew the country.
                    if (withName && !name.isEmpty() && !country.isEmpty()) cur.name = name;
                    if (elevKnown) cur.height_m = h[0];
                    if (cur.auto_tz) applyCountry(cur, country);
                    // Saved before the reschedule and the broadcast, so both see the new place.
                    Settings.save(app, cur);
                    ReminderScheduler.reschedule(app);
                    app.sendBroadcast(new Intent(ACTION_PLACE_RESOLVED)
                            .setPackage(app.getPackageName()));
                } catch (Throwable e) {
                    Log.w(TAG, "the place could not be resolved: " + e);
                }
            }
        }).start();
    }

    /** Broadcast, to this package only, after {@link #resolvePlace} has saved the place. */
    public static final String ACTION_PLACE_RESOLVED =
            "com.elvelin.agnihotra.PLACE_RESOLVED";

    /*
     * Walks the chain and fills res, persisting nothing.  Order: device fix -> IP fix
     * (when res.allow_ip) -> reverse geocode (device fix only) -> timezone/DST from the
     * country (when res.auto_tz) -> height above sea level (best effort).
     */
    private static Result runChain(Context ctx, Settings res, boolean userInitiated) {
        Location.IpFix ip = null;
        Result result = new Result();
        Location.Fix dev = Location.deviceLocation(ctx, DEVICE_TIMEOUT_MS);
        // The status becomes "denied" only when the IP fallback also gives nothing; a working IP
        // fix leaves it empty despite the denial.
        result.denied = dev.denied;
        if (!dev.ok && res.allow_ip) ip = Location.ipLocation();
        if (dev.ok) {
            res.lat = dev.lat;
            res.lon = dev.lon;
            res.loc_radius_m = dev.radiusM;
            res.source = Settings.SRC_WINDOWS;   // device
        } else {
            if (ip == null || !ip.ok) {
                result.status = result.denied ? "denied" : "offline";
                return result;
            }
            // An IP fix leaves loc_radius_m as it was in the copy and takes the IP provider's
            // place name.
            res.lat = ip.lat;
            res.lon = ip.lon;
            res.source = Settings.SRC_IP;
            res.name = ip.name;
        }
        String country = "";
        if (dev.ok) {
            // Reverse geocode the device fix for the country and the name (best effort).
            Geo.Place p = new Geo.Place();
            // A failed geocode leaves the copy's stored name and an empty country.
            if (Geo.reverse(res.lat, res.lon, p)) {
                if (p.country != null) country = p.country;
                if (p.name != null && !p.name.isEmpty()) res.name = shortName(p.name);
            }
        } else if (ip != null && ip.country != null) {
            country = ip.country;
        }
        // This runs after lat/lon are set, since an unknown country derives the offset from
        // res.lon. An empty country from a failed geocode gives the longitude offset and no DST
        // rule. Without auto_tz the offset and DST rule set by hand stay, as in resolvePlace.
        if (res.auto_tz) applyCountry(res, country);
        // Best-effort height above sea level; a failure leaves the current height.
        double[] h = new double[1];
        if (Location.elevation(res.lat, res.lon, h)) {
            res.height_m = h[0];
        }
        result.ok = true;
        return result;
    }

    /**
     * Sets the UTC offset and DST rule from the country's timezone table entry, or, for
     * an unknown country, the offset derived from the longitude and no DST rule.
     */
    public static void applyCountry(Settings settings, String country) {
        Double offset = TzTable.offsetOf(country);
        Integer rule = TzTable.ruleOf(country);
        // Both table entries must be known. If either is missing, the offset comes from the
        // longitude and dst_rule is -1.
        if (offset != null && rule != null) {
            settings.utc_offset = offset;
            settings.dst_rule = rule;
        } else {
            settings.utc_offset = TzTable.fallbackOffset(settings.lon);
            settings.dst_rule = Settings.ST_DST_NONE;
        }
    }

    /**
     * Cuts a reverse-geocoder name down to its first three non-empty comma-separated
     * labels so a full display name is usable as a location name.
     *
     * @param full the geocoder's display name
     * @return the short name, or empty for absent input
     */
    public static String shortName(String full) {
        if (full == null || full.isEmpty()) return "";
        // "Shivaji Nagar, Pune, Maharashtra, 411005, India" gives "Shivaji Nagar, Pune,
        // Maharashtra". Only the first three parts are looked at, and an empty one among them is
        // dropped, so "A, , B, C" gives "A, B".
        String[] parts = full.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length && i < 3; i++) {
            String p = parts[i].trim();
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(p);
        }
        return sb.toString();
    }
}
