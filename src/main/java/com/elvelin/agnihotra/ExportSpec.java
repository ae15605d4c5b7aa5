/*
 * Carries the date range and display options for an export and moves them between screens as
 * Intent extras. It also builds the eight text samples for today's values and holds the time and
 * label formatters the export uses. fromSettings copies the user's output choices; writeToIntent
 * and readFromIntent must use the same keys and stay in step. Wall-clock times from SunCore are
 * turned into UTC seconds of day through wallToUtc, which applies the zone offset and DST rule
 * from Settings. Formatting helpers return placeholder dashes for NaN or negative input instead of
 * throwing.
 */
package com.elvelin.agnihotra;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class ExportSpec {
    /**
     * Upper limit on the number of days one export may cover, counted inclusively as countDays
     * does.
     */
    public static final int MAX_EXPORT_DAYS = 4000;

    private static final String EXTRA_FROM_YEAR = "com.elvelin.agnihotra.export.fromYear";
    private static final String EXTRA_FROM_MONTH = "com.elvelin.agnihotra.export.fromMonth";
    private static final String EXTRA_FROM_DAY = "com.elvelin.agnihotra.export.fromDay";
    private static final String EXTRA_TO_YEAR = "com.elvelin.agnihotra.export.toYear";
    private static final String EXTRA_TO_MONTH = "com.elvelin.agnihotra.export.toMonth";
    private static final String EXTRA_TO_DAY = "com.elvelin.agnihotra.export.toDay";
    private static final String EXTRA_PDF_STYLE = "com.elvelin.agnihotra.export.pdfStyle";
    private static final String EXTRA_SHOW_MIDDAY = "com.elvelin.agnihotra.export.showMidday";
    private static final String EXTRA_SHOW_DAY_LENGTH = "com.elvelin.agnihotra.export.showDayLength";
    private static final String EXTRA_SHOW_MOON = "com.elvelin.agnihotra.export.showMoon";
    private static final String EXTRA_SHOW_SUN_DETAILS = "com.elvelin.agnihotra.export.showSunDetails";
    private static final String EXTRA_SHOW_EQUINOX = "com.elvelin.agnihotra.export.showEquinox";
    private static final String EXTRA_SHOW_SOLSTICE = "com.elvelin.agnihotra.export.showSolstice";
    private static final String EXTRA_SHOW_AGNI = "com.elvelin.agnihotra.export.showAgni";
    private static final String EXTRA_ZONES_MASK = "com.elvelin.agnihotra.export.zonesMask";
    private static final String EXTRA_USE_UTC = "com.elvelin.agnihotra.export.useUtc";
    private static final String EXTRA_PREFIX = "com.elvelin.agnihotra.export.";

    /**
     * Moon phase labels, indexed by the phase number that SunCore.displayDay returns; PHASE_EMOJIS
     * must keep the same order and length.
     */
    static final int[] PHASE_RES = {
            R.string.pdf_phase_new,
            R.string.pdf_phase_waxing_crescent,
            R.string.pdf_phase_first_quarter,
            R.string.pdf_phase_waxing_gibbous,
            R.string.pdf_phase_full,
            R.string.pdf_phase_waning_gibbous,
            R.string.pdf_phase_last_quarter,
            R.string.pdf_phase_waning_crescent
    };

    static final String[] PHASE_EMOJIS = {
            "\uD83C\uDF11", "\uD83C\uDF12", "\uD83C\uDF13", "\uD83C\uDF14",
            "\uD83C\uDF15", "\uD83C\uDF16", "\uD83C\uDF17", "\uD83C\uDF18"
    };

    /**
     * One label per output zone; zonesMask is cut to four bits, the same count as these entries.
     */
    static final int[] ZONE_RES = {
            R.string.pdf_zone_east,
            R.string.pdf_zone_west,
            R.string.pdf_zone_asia,
            R.string.pdf_zone_utc
    };

    public final int fromYear;
    public final int fromMonth;
    public final int fromDay;
    public final int toYear;
    public final int toMonth;
    public final int toDay;
    public final int pdfStyle;
    public final boolean showMidday;
    public final boolean showDayLength;
    public final boolean showMoon;
    public final boolean showSunDetails;
    public final boolean showEquinox;
    public final boolean showSolstice;
    public final boolean showAgni;
    public final int zonesMask;
    public final boolean useUtc;

    public ExportSpec(int fromYear, int fromMonth, int fromDay,
                      int toYear, int toMonth, int toDay,
                      int pdfStyle,
                      boolean showMidday, boolean showDayLength,
                      boolean showMoon, boolean showSunDetails,
                      boolean showEquinox, boolean showSolstice,
                      boolean showAgni,
                      int zonesMask, boolean useUtc) {
        this.fromYear = fromYear;
        this.fromMonth = fromMonth;
        this.fromDay = fromDay;
        this.toYear = toYear;
        this.toMonth = toMonth;
        this.toDay = toDay;
        // A style outside 0..2 falls back to 0 here, so every reader gets a valid style.
        this.pdfStyle = clampStyle(pdfStyle);
        this.showMidday = showMidday;
        this.showDayLength = showDayLength;
        this.showMoon = showMoon;
        this.showSunDetails = showSunDetails;
        this.showEquinox = showEquinox;
        this.showSolstice = showSolstice;
        this.showAgni = showAgni;
        // Only the low four bits survive, for example 0x1F becomes 0x0F.
        this.zonesMask = zonesMask & 15;
        this.useUtc = useUtc;
    }

    public static ExportSpec fromSettings(Settings settings,
                                          int fromYear, int fromMonth, int fromDay,
                                          int toYear, int toMonth, int toDay) {
        return new ExportSpec(fromYear, fromMonth, fromDay,
                toYear, toMonth, toDay,
                settings.pdf_style,
                settings.output_midday,
                settings.output_day_length,
                settings.output_moon,
                settings.output_sun_details,
                settings.output_equinox,
                settings.output_solstice,
                settings.output_agni,
                settings.output_zones,
                settings.output_utc);
    }

    /**
     * A null spec or intent makes this a no-op. Each key written here must be read back by
     * readFromIntent with the same name and type.
     */
    public static void writeToIntent(ExportSpec spec, Intent intent) {
        if (spec == null || intent == null) {
            return;
        }
        intent.putExtra(EXTRA_FROM_YEAR, spec.fromYear);
        intent.putExtra(EXTRA_FROM_MONTH, spec.fromMonth);
        intent.putExtra(EXTRA_FROM_DAY, spec.fromDay);
        intent.putExtra(EXTRA_TO_YEAR, spec.toYear);
        intent.putExtra(EXTRA_TO_MONTH, spec.toMonth);
        intent.putExtra(EXTRA_TO_DAY, spec.toDay);
        intent.putExtra(EXTRA_PDF_STYLE, spec.pdfStyle);
        intent.putExtra(EXTRA_SHOW_MIDDAY, spec.showMidday);
        intent.putExtra(EXTRA_SHOW_DAY_LENGTH, spec.showDayLength);
        intent.putExtra(EXTRA_SHOW_MOON, spec.showMoon);
        intent.putExtra(EXTRA_SHOW_SUN_DETAILS, spec.showSunDetails);
        intent.putExtra(EXTRA_SHOW_EQUINOX, spec.showEquinox);
        intent.putExtra(EXTRA_SHOW_SOLSTICE, spec.showSolstice);
        intent.putExtra(EXTRA_SHOW_AGNI, spec.showAgni);
        intent.putExtra(EXTRA_ZONES_MASK, spec.zonesMask);
        intent.putExtra(EXTRA_USE_UTC, spec.useUtc);
    }

    public static ExportSpec readFromIntent(Intent intent) {
        // The start year extra is the marker that a spec was written; without it the result is
        // null rather than a spec built only from defaults.
        if (intent == null || !intent.hasExtra(EXTRA_FROM_YEAR)) {
            return null;
        }
        // Other missing extras fall back to fixed defaults. The values pass through the
        // constructor again, so style and zone mask are re-clamped.
        return new ExportSpec(
                intent.getIntExtra(EXTRA_FROM_YEAR, 2026),
                intent.getIntExtra(EXTRA_FROM_MONTH, 1),
                intent.getIntExtra(EXTRA_FROM_DAY, 1),
                intent.getIntExtra(EXTRA_TO_YEAR, 2026),
                intent.getIntExtra(EXTRA_TO_MONTH, 1),
                intent.getIntExtra(EXTRA_TO_DAY, 1),
                intent.getIntExtra(EXTRA_PDF_STYLE, 0),
                intent.getBooleanExtra(EXTRA_SHOW_MIDDAY, true),
                intent.getBooleanExtra(EXTRA_SHOW_DAY_LENGTH, true),
                intent.getBooleanExtra(EXTRA_SHOW_MOON, true),
                intent.getBooleanExtra(EXTRA_SHOW_SUN_DETAILS, false),
                intent.getBooleanExtra(EXTRA_SHOW_EQUINOX, false),
                intent.getBooleanExtra(EXTRA_SHOW_SOLSTICE, false),
                intent.getBooleanExtra(EXTRA_SHOW_AGNI, false),
                intent.getIntExtra(EXTRA_ZONES_MASK, 0),
                intent.getBooleanExtra(EXTRA_USE_UTC, false));
    }

    /**
     * Counts both end days: the same date gives 1, and Jan 1 to Jan 31 gives 31. If the end comes
     * before the start, the result is zero or negative.
     */
    public static long countDays(int fromYear, int fromMonth, int fromDay,
                                 int toYear, int toMonth, int toDay) {
        return Dates.jdn(toYear, toMonth, toDay) - Dates.jdn(fromYear, fromMonth, fromDay) + 1L;
    }

    /**
     * Uses Locale.US so the digits stay ASCII whatever the device locale. The result has the form
     * "YYYY-MM-DD_YYYY-MM-DD".
     */
    public String periodTag() {
        return String.format(Locale.US, "%04d-%02d-%02d_%04d-%02d-%02d",
                fromYear, fromMonth, fromDay, toYear, toMonth, toDay);
    }

    /**
     * Returns UTC seconds of day in [0, 86400), or NaN for missing settings or a NaN or negative
     * wall time. The offset is guessed first from the standard offset, then looked up again at the
     * corrected instant, so a time near a DST switch gets the offset in force at that moment.
     */
    public static double wallToUtc(Settings settings, int year, int month, int day, double wallSeconds) {
        if (settings == null || Double.isNaN(wallSeconds) || wallSeconds < 0.0) {
            return Double.NaN;
        }
        double jdStart = SunCore.jdFromCivil(year, month, day, 0.0);
        // First guess uses the standard offset alone, for example noon at +1 h gives 39600 s after
        // midnight UT.
        double approxJdUt = jdStart + (wallSeconds - settings.utc_offset * 3600.0) / 86400.0;
        int bias1 = SunCore.utcOffsetSeconds(settings.utc_offset, settings.dst_rule, approxJdUt);
        // With the DST-aware bias from the guess, for example 7200 s in summer, noon becomes 36000
        // s, that is 10:00 UTC.
        double jdUt = jdStart + (wallSeconds - bias1) / 86400.0;
        int bias2 = SunCore.utcOffsetSeconds(settings.utc_offset, settings.dst_rule, jdUt);
        if (bias2 != bias1) {
            jdUt = jdStart + (wallSeconds - bias2) / 86400.0;
        }
        // Takes the part of the day since the half-integer JD, the standard Julian Date midnight.
        // A wall time earlier than the bias wraps to the previous UTC day: 1800 s with a 7200 s
        // bias gives 81000 s (22:30).
        double fJd = jdUt - (Math.floor(jdUt + 0.5) - 0.5);
        double utcSec = fJd * 86400.0;
        utcSec = utcSec % 86400.0;
        if (utcSec < 0.0) {
            utcSec += 86400.0;
        }
        if (utcSec >= 86400.0) {
            utcSec -= 86400.0;
        }
        return utcSec;
    }

    /**
     * Slots: 0 midday, 1 day length, 2 moon line, 3 sun altitude and rise/set azimuths, 4 and 5
     * days to equinox and solstice, 6 dawn and dusk, 7 sunrise and sunset in UTC. Each slot stays
     * "--" when it can't be filled.
     */
    public static String[] buildTodaySamples(Context context, Settings settings) {
        String[] out = {"--", "--", "--", "--", "--", "--", "--", "--"};
        if (context == null || settings == null) {
            return out;
        }
        // Resources are read in the language chosen in settings, not the device language.
        Context lc = Lang.apply(context, settings.lang);
        int[] ymd = todayYmd(settings);
        int year = ymd[0];
        int month = ymd[1];
        int day = ymd[2];

        double[] day0 = null;
        // Any failure in the sun computation is swallowed. The slots that depend on day0 then keep
        // "--", while the season counts are still filled.
        try {
            day0 = SunCore.displayDay(year, month, day,
                    settings.lat, settings.lon, settings.height_m,
                    settings.utc_offset, settings.dst_rule,
                    settings.at_am.offset_sec, settings.at_pm.offset_sec);
        } catch (Throwable ignored) {
        }
        // A short array is treated like a failed computation, since indices up to 13 are read
        // below.
        boolean ok0 = day0 != null && day0.length >= 26;
        boolean useUtc = settings.output_utc;

        double middayWallSec = ok0 ? day0[2] : Double.NaN;
        double sunriseWall = ok0 ? day0[0] : Double.NaN;
        double sunsetWall = ok0 ? day0[1] : Double.NaN;

        double middayShown = useUtc ? wallToUtc(settings, year, month, day, middayWallSec)
                : middayWallSec;
        out[0] = hms(middayShown);

        double dayLenSec = Double.NaN;
        // Day length is shown only when sunset comes after sunrise; otherwise fmtDuration gets NaN
        // and prints "--".
        if (ok0 && !Double.isNaN(sunriseWall) && !Double.isNaN(sunsetWall)) {
            double len = sunsetWall - sunriseWall;
            if (len > 0.0) {
                dayLenSec = len;
            }
        }
        out[1] = fmtDuration(lc, dayLenSec);

        if (ok0) {
            // The phase is stored as a double; NaN maps to -1, which gives no emoji and a "--"
            // label.
            int phaseIdx = Double.isNaN(day0[13]) ? -1 : (int) day0[13];
            String emoji = phaseEmoji(phaseIdx);
            String phaseLabel = (phaseIdx >= 0 && phaseIdx < PHASE_RES.length)
                    ? lc.getString(PHASE_RES[phaseIdx]) : "--";
            // Illumination is a fraction, for example 0.734 becomes "73%".
            String illum = Double.isNaN(day0[11]) ? "--"
                    : Math.round(day0[11] * 100.0) + "%";
            double moonRise = useUtc ? wallToUtc(settings, year, month, day, day0[8]) : day0[8];
            double moonSet = useUtc ? wallToUtc(settings, year, month, day, day0[9]) : day0[9];
            StringBuilder moon = new StringBuilder();
            if (!emoji.isEmpty()) {
                moon.append(emoji).append(' ');
            }
            moon.append(phaseLabel)
                    .append(" · ").append(illum)
                    .append(" · ↑").append(hhmm(moonRise))
                    .append(" ↓").append(hhmm(moonSet));
            out[2] = moon.toString();
        }

        if (ok0) {
            String altTxt = Double.isNaN(day0[3]) ? "--" : Fmt.num(lc, day0[3], 1) + "°";
            String riseAzTxt = Double.isNaN(day0[4]) ? "--" : Math.round(day0[4]) + "°";
            String setAzTxt = Double.isNaN(day0[5]) ? "--" : Math.round(day0[5]) + "°";
            out[3] = altTxt + " · ↑" + riseAzTxt + " ↓" + setAzTxt;
        }

        String days = lc.getString(R.string.day_word);
        out[4] = Seasons.daysUntilEquinox(year, month, day) + " " + days;
        out[5] = Seasons.daysUntilSolstice(year, month, day) + " " + days;

        if (ok0) {
            double dawnShown = useUtc ? wallToUtc(settings, year, month, day, day0[6]) : day0[6];
            double duskShown = useUtc ? wallToUtc(settings, year, month, day, day0[7]) : day0[7];
            out[6] = hms(dawnShown) + " · " + hms(duskShown);
        }
        if (ok0) {
            // This slot always converts to UTC, whether or not useUtc is set.
            double riseUtc = wallToUtc(settings, year, month, day, sunriseWall);
            double setUtc = wallToUtc(settings, year, month, day, sunsetWall);
            out[7] = lc.getString(R.string.pdf_zone_utc) + " " + hms(riseUtc) + " · " + hms(setUtc);
        }
        return out;
    }

    /**
     * Local calendar date for the settings' zone, DST included. For example 23:00 UTC with an
     * offset of +2 h is already the next local day. Any failure falls back to the UTC date.
     */
    static int[] todayYmd(Settings settings) {
        Calendar utcNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Fraction of the UTC day in hours, for example 14:30:00.000 gives 14.5.
        double frac = utcNow.get(Calendar.HOUR_OF_DAY)
                + utcNow.get(Calendar.MINUTE) / 60.0
                + utcNow.get(Calendar.SECOND) / 3600.0
                + utcNow.get(Calendar.MILLISECOND) / 3600000.0;
        try {
            double jdUtNow = SunCore.jdFromCivil(utcNow.get(Calendar.YEAR),
                    utcNow.get(Calendar.MONTH) + 1,
                    utcNow.get(Calendar.DAY_OF_MONTH), frac);
            int offsetSec = SunCore.utcOffsetSeconds(settings.utc_offset,
                    settings.dst_rule, jdUtNow);
            double jdLocalToday = jdUtNow + offsetSec / 86400.0;
            // Adding 0.5 and flooring turns the local JD into the day number of the local civil
            // date.
            long jdnToday = (long) Math.floor(jdLocalToday + 0.5);
            return Dates.ymdFromJdn(jdnToday);
        } catch (Throwable ignored) {
        }
        return new int[]{
                utcNow.get(Calendar.YEAR),
                utcNow.get(Calendar.MONTH) + 1,
                utcNow.get(Calendar.DAY_OF_MONTH)
        };
    }

    static double resolveTime(Settings s, int y, int m, int d, double tWall, boolean useUtc) {
        return useUtc ? wallToUtc(s, y, m, d, tWall) : tWall;
    }

    /**
     * A value that rounds to 86400 or more is held at 86399, so 86399.6 s prints 23:59:59, not
     * 24:00:00.
     */
    static String hms(double sec) {
        if (Double.isNaN(sec) || sec < 0.0) {
            return "--:--:--";
        }
        long total = Math.round(sec);
        if (total >= 86400) {
            total = 86399;
        }
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Same clamping as hms; seconds are dropped, not rounded into the minute.
     */
    static String hhmm(double sec) {
        if (Double.isNaN(sec) || sec < 0.0) {
            return "--:--";
        }
        long total = Math.round(sec);
        if (total >= 86400) {
            total = 86399;
        }
        long h = total / 3600;
        long m = (total % 3600) / 60;
        return String.format(Locale.US, "%02d:%02d", h, m);
    }

    /**
     * Hours are not capped, for example 45300 s gives 12 h 35 m. Without a context an English
     * fallback pattern is used.
     */
    public static String fmtDuration(Context ctx, double sec) {
        if (Double.isNaN(sec) || sec < 0.0) {
            return "--";
        }
        long total = Math.round(sec);
        int h = (int) (total / 3600);
        int m = (int) ((total % 3600) / 60);
        if (ctx == null) {
            return String.format(Locale.US, "%dh %02dm", h, m);
        }
        return ctx.getString(R.string.duration_hm, h, m);
    }

    static String phaseEmoji(int idx) {
        if (idx < 0 || idx >= PHASE_EMOJIS.length) {
            return "";
        }
        return PHASE_EMOJIS[idx];
    }

    static String phaseName(Context ctx, int idx) {
        if (idx < 0 || idx >= PHASE_RES.length) {
            return "--";
        }
        return ctx.getString(PHASE_RES[idx]);
    }

    /**
     * Whole hours print without minutes, for example 5.5 gives "+5:30" and -3 gives "−3". The tiny
     * tolerance lets values just below zero print as "+", and zero prints "+0".
     */
    static String utcOffsetText(Context ctx, double hours) {
        String prefix = ctx != null ? ctx.getString(R.string.pdf_zone_utc) : "UTC";
        double absH = Math.abs(hours);
        long totalMin = Math.round(absH * 60.0);
        String sign = hours < -1e-9 ? "−" : "+";
        long h = totalMin / 60;
        long m = totalMin % 60;
        if (m == 0) {
            return prefix + sign + h;
        }
        return String.format(Locale.US, "%s%s%d:%02d", prefix, sign, h, m);
    }

    /**
     * In UTC mode only the UTC label is returned, with no offset and no DST name.
     */
    static String timezoneSummary(Context ctx, Settings settings, boolean useUtc) {
        if (useUtc) {
            return ctx.getString(R.string.pdf_zone_utc);
        }
        String utc = utcOffsetText(ctx, settings.utc_offset);
        String dstName = ctx.getString(dstNameRes(settings.dst_rule));
        return utc + " · " + dstName;
    }

    /**
     * A blank or whitespace-only name falls back to the formatted coordinates.
     */
    static String placeLabel(Context ctx, Settings s) {
        if (s.name != null && !s.name.trim().isEmpty()) {
            return s.name.trim();
        }
        return Fmt.latLon(ctx, s.lat, s.lon);
    }

    static String ymdIso(int y, int m, int d) {
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
    }

    private static int clampStyle(int style) {
        if (style < 0 || style > 2) {
            return 0;
        }
        return style;
    }

    /**
     * Any unrecognised rule is labelled with the EU name, the same as ST_DST_EU.
     */
    static int dstNameRes(int rule) {
        switch (rule) {
            case Settings.ST_DST_NONE:
                return R.string.dst_none;
            case Settings.ST_DST_US:
                return R.string.dst_us;
            case Settings.ST_DST_AU:
                return R.string.dst_au;
            case Settings.ST_DST_NZ:
                return R.string.dst_nz;
            case Settings.ST_DST_EU:
            default:
                return R.string.dst_eu;
        }
    }
}
