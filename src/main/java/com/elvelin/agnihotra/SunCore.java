/*
 * Loads the "agnihotra" native library once, when the class is first initialised, and exposes its
 * sun, moon, calendar and report routines as static native methods. If loading fails,
 * ExceptionInInitializerError makes the first use of SunCore throw, and the JVM reports later uses
 * as NoClassDefFoundError. sunArc returns the packed array that SunArc.fromNative reads. pdfReport
 * signals failure with null, and lastError then gives the message.
 */
package com.elvelin.agnihotra;

/** JNI bindings to the native sun calculation library. */
public final class SunCore {
    static {
        try {
            // On Android this name resolves to libagnihotra.so in the app's native library
            // directory.
            System.loadLibrary("agnihotra");
        } catch (UnsatisfiedLinkError e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Cannot be instantiated; all members are static.
     */
    private SunCore() {}

    public static native String version();

    public static native String lastError();

    public static native double jdFromCivil(int year, int month, int day, double hour);

    public static native String[] sunPosition(double jd, double latitude, double longitude, double elevation);

    public static native String[] dayTimes(int year, int month, int day, double latitude,
            double longitude, double utcOffset, int dstRule, double manualTimezone,
            double height);

    public static native double[] displayDay(int year, int month, int day, double latitude,
            double longitude, double height, double utcOffset,
            int dstRule, double atOffsetAmSec, double atOffsetPmSec);

    public static native int utcOffsetSeconds(double utcOffset, int dstRule, double jd);

    public static native double[] sunEvents(double latitude, double longitude, double height,
            double fromJd, double toJd, int maxEvents);

    public static native double[] moonPhase(double jd);

    /** Packed sun path samples; see SunArc.fromNative. */
    public static native double[] sunArc(int year, int month, int day, double latitude,
            double longitude, double height, double utcOffset, int dstRule,
            int samples);

    /** Returns null on failure; read lastError(). */
    public static native byte[] pdfReport(int year, int month, int day, int hour, int minute,
            int language, double latitude, double longitude, double height, double timezone,
            int timezoneMode, double manualTimezone, double dstOffsetHours,
            boolean includeSunrise, boolean includeSunset, boolean includeMoonPhase, int layout,
            String profileName, String timeLabel, String[] labels);

    public static native String yearTableCsv(double latitude, double longitude, int year,
            double height, int timezoneMode, String birthDate, double manualTimezone);
}
