/*
 * Locale-aware number and calendar-name formatting. The decimal separator follows the app's
 * language setting rather than the device locale, and parseNum accepts either separator back.
 */
package com.elvelin.agnihotra;

import android.content.Context;

import java.util.Locale;

public final class Fmt {

    private Fmt() {
    }

    /**
     * Each language listed here uses a dot; every other language gets a comma.
     */
    public static char decimalSep(Context ctx) {
        int code = Lang.effective(Settings.get(ctx).lang);
        switch (code) {
            case Lang.EN:
            case Lang.HI:
            case Lang.ZH:
            case Lang.JA:
            case Lang.KO:
            case Lang.AR:
            case Lang.MR:
            case Lang.BN:
            case Lang.TA:
            case Lang.TE:
            case Lang.GU:
            case Lang.KN:
                return '.';
            default:
                return ',';
        }
    }

    /**
     * Decimals are clamped to 0..9. Formatting with Locale.US always yields a dot, which is then
     * swapped, for example 12.345 with one decimal gives "12.3" or "12,3".
     */
    public static String num(Context ctx, double value, int decimals) {
        int d = decimals;
        if (d < 0) {
            d = 0;
        }
        if (d > 9) {
            d = 9;
        }
        String s = String.format(Locale.US, "%." + d + "f", value);
        char sep = decimalSep(ctx);
        if (sep != '.') {
            s = s.replace('.', sep);
        }
        return s;
    }

    public static boolean parseNum(String s, double[] out) {
        if (s == null) {
            return false;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return false;
        }
        // Commas become dots, so more than one separator is rejected: "1,234.5" fails. out[0] is
        // written only on success.
        t = t.replace(',', '.');
        int firstDot = t.indexOf('.');
        if (firstDot >= 0) {
            int secondDot = t.indexOf('.', firstDot + 1);
            if (secondDot >= 0) {
                return false;
            }
        }
        try {
            out[0] = Double.parseDouble(t);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static String latLon(Context ctx, double lat, double lon) {
        // Zero counts as north and east; the number is printed without sign, beside the hemisphere
        // word.
        String latSuf = ctx.getString(lat >= 0.0 ? R.string.north : R.string.south);
        String lonSuf = ctx.getString(lon >= 0.0 ? R.string.east : R.string.west);
        return num(ctx, Math.abs(lat), 4) + "° " + latSuf
                + " · " + num(ctx, Math.abs(lon), 4) + "° " + lonSuf;
    }

    public static String weekday(Context ctx, int dow, boolean longForm) {
        int resId = longForm ? R.array.weekday_long : R.array.weekday_short;
        return ctx.getResources().getStringArray(resId)[dow];
    }

    public static String weekdayByJdn(Context ctx, long jdn, boolean longForm) {
        // Adding one shifts day numbers so that one divisible by 7, a Monday by the standard
        // convention, maps to index 1, which makes index 0 Sunday.
        return weekday(ctx, (int) ((jdn % 7L + 1L) % 7L), longForm);
    }

    public static String month(Context ctx, int month, boolean longForm) {
        int resId = longForm ? R.array.month_long : R.array.month_short;
        // The month is 1-based; the resource array is 0-based.
        return ctx.getResources().getStringArray(resId)[month - 1];
    }
}
