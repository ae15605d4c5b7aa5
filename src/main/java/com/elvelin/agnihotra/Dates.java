package com.elvelin.agnihotra;

import android.content.Context;

import java.util.Locale;

/**
 * Вспомогательный класс для конвертации между юлианскими днями и календарными датами.
 */
public final class Dates {

    private Dates() {}

    /** (year, month, day) → JDN (юлианский день, целое). */
    public static long jdn(int y, int m, int d) {
        // noon UTC corresponding to (y, m, d)
        double jd = SunCore.jdFromCivil(y, m, d, 12.0);
        // Noon of the date gives a fractional JD ending in .0, well away from the .5 day boundary.
        // Adding 0.5 and taking the floor then yields the integer day number for that date.
        return (long) Math.floor(jd + 0.5);
    }

    /** JDN → массив [year, month, day] в пролептическом грегорианском. */
    public static int[] ymdFromJdn(long jdn) {
        // Integer-only conversion where years start in March, so a leap day falls at the end of a
        // year. mm runs 0..11 with 0 meaning March, and mm/10 is 1 only for January and February,
        // which moves them into the next year. Example: 2451545 gives a=2483589, b=67, c=36465,
        // d=99, e=306, mm=10, which makes 2000-01-01.
        long a = jdn + 32044;
        long b = (4 * a + 3) / 146097;
        long c = a - (146097 * b) / 4;
        long d = (4 * c + 3) / 1461;
        long e = c - (1461 * d) / 4;
        long mm = (5 * e + 2) / 153;

        int day = (int) (e - ((153 * mm + 2) / 5) + 1);
        int month = (int) (mm + 3 - 12 * (mm / 10));
        int year = (int) (100 * b + d - 4800 + mm / 10);
        return new int[]{year, month, day};
    }

    /** День недели: 0 = воскресенье ... 6 = суббота. */
    public static int weekdayIndex(int y, int m, int d) {
        long jd = jdn(y, m, d);
        // A day number with remainder 0 falls on Monday, so the +1 shift makes Sunday 0. Using +8
        // instead of +1 keeps the result non-negative when jd is negative. Example: 2451545 % 7 =
        // 5, and (5+8) % 7 = 6, which is Saturday.
        return (int) (((jd % 7) + 8) % 7);
    }

    /** Короткая дата «день месяц» на текущем языке. */
    public static String dayMonth(Context ctx, int m, int d) {
        int lang = Lang.effective(Settings.get(ctx).lang);
        String monthName = Fmt.month(ctx, m, false);
        switch (lang) {
            case Lang.EN:
                return monthName + " " + d;
            case Lang.ZH: case Lang.JA:
                return monthName + d + "日";
            case Lang.KO:
                return monthName + " " + d + "일";
            // This branch ignores the month name and prints zero-padded numbers with Locale.US, so
            // the digits are always ASCII.
            case Lang.DE:
                // «15.04.» (точка после числа + в конце)
                return String.format(Locale.US, "%02d.%02d.", d, m);
            default:
                return d + " " + monthName;
        }
    }

    /**
     * Полная дата с днём недели на текущем языке (формат подстроен под
     * грамматику языка).
     */
    public static String dateLong(Context ctx, int y, int m, int d) {
        int lang = Lang.effective(Settings.get(ctx).lang);
        int idx = weekdayIndex(y, m, d);
        String wkd = Fmt.weekday(ctx, idx, true);
        String mon = Fmt.month(ctx, m, true);
        switch (lang) {
            case Lang.EN:
                return wkd + ", " + mon + " " + d + ", " + y;
            case Lang.ZH:
                return y + "年" + mon + d + "日 " + wkd;
            case Lang.JA:
                return y + "年" + mon + d + "日 (" + wkd + ")";
            case Lang.KO:
                return y + "년 " + mon + " " + d + "일 (" + wkd + ")";
            case Lang.DE:
                // «день. месяц год»
                return wkd + ", " + d + ". " + mon + " " + y;
            case Lang.ES: case Lang.PT:
                // «день de месяц de год»
                return wkd + ", " + d + " de " + mon + " de " + y;
            case Lang.HI: case Lang.RU:
            case Lang.PL: case Lang.ID: case Lang.UK: case Lang.VI:
            case Lang.MR: case Lang.BN: case Lang.TA: case Lang.TE:
            case Lang.GU: case Lang.KN:
                return wkd + ", " + d + " " + mon + " " + y;
            case Lang.AR:
                // арабская запятая «،»
                return wkd + "، " + d + " " + mon + " " + y;
            case Lang.TR:
                return d + " " + mon + " " + y + " " + wkd;
            default:
                return wkd + " " + d + " " + mon + " " + y;
        }
    }
}
