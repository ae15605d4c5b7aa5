package com.elvelin.agnihotra;

/** JNI bindings to the native sun calculation library. */
public final class SunCore {
    static {
        try {
            System.loadLibrary("agnihotra");
        } catch (UnsatisfiedLinkError e) {
            // A failed library load is rethrown as ExceptionInInitializerError, so the first use
            // of SunCore fails and every later use gets NoClassDefFoundError.
            ExceptionInInitializerError error = new ExceptionInInitializerError(e);
            throw error;
        }
    }

    /**
     * Holds only static native bindings, so it is never instantiated.
     */
    private SunCore() {}

    public static native String version();

    /**
     * Read after a native call fails; pdfReport signals failure by returning null.
     */
    public static native String lastError();

    public static native double jdFromCivil(int year, int month, int day, double hour);

    public static native String[] sunPosition(double jd, double latitude, double longitude, double elevation);

    public static native String[] dayTimes(int year, int month, int day, double latitude,
            double longitude, double timezone, int timezoneMode, double manualTimezone,
            double dstOffsetHours);

    public static native double[] displayDay(int year, int month, int day, double latitude,
            double longitude, double timezone, double height,
            int timezoneMode, double manualTimezone, double dstOffsetHours);

    public static native int utcOffsetSeconds(double jd, int timezoneMode, double manualTimezone);

    public static native double[] sunEvents(double jd, double latitude, double longitude, double height,
            double dateBeforeTransit, int transitTimezoneMode);

    public static native double[] moonPhase(double jd);

    /** Packed sun path samples; see SunArc.fromNative. */
    public static native double[] sunArc(int year, int month, int day, double latitude,
            double longitude, double height, double dstOffsetHours, int samples,
            int timezoneMode);

    /** Returns null on failure; read lastError(). */
    public static native byte[] pdfReport(int year, int month, int day, int hour, int minute,
            int language, double latitude, double longitude, double height, double timezone,
            int timezoneMode, double manualTimezone, double dstOffsetHours,
            boolean includeSunrise, boolean includeSunset, boolean includeMoonPhase, int layout,
            String profileName, String timeLabel, String[] labels);

    public static native String yearTableCsv(double latitude, double longitude, int year,
            double height, int timezoneMode, String birthDate, double manualTimezone);
}
