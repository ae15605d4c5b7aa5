package com.elvelin.agnihotra;

/** One day's sun path mapped to arc positions psi in 0..pi. */
public final class SunArc {
    public static final int SAMPLES = 96;
    public final double t0; // JD of the first sample
    public final double t1; // JD of the last sample
    public final double[] alt;
    public final double[] az;
    public final float[] psi;
    public final boolean[] above;
    /** Height factor of the arc, from the day's highest altitude. */
    public final float hf;

    /**
     * alt, az, psi and above share one index. NaN altitudes count as below the horizon and never
     * raise the height factor.
     */
    private SunArc(double t0, double t1, double[] alt, double[] az) {
        this.t0 = t0;
        this.t1 = t1;
        this.alt = alt;
        this.az = az;
        int n = alt.length;
        psi = new float[n];
        above = new boolean[n];

        double[] cumAz = new double[n];
        double maxAlt = -90.0;
        int first = -1;
        int last = -1;
        for (int i = 0; i < n; i++) {
            double a = alt[i];
            if (!Double.isNaN(a) && a > maxAlt) maxAlt = a;
            if (i > 0) {
                // Unwraps azimuth across north so that 350 then 10 gives a step of +20 rather than
                // -340, which keeps cumAz continuous.
                double step = az[i] - az[i - 1];
                if (step > 180.0) step -= 360.0;
                if (step < -180.0) step += 360.0;
                cumAz[i] = cumAz[i - 1] + step;
            }
            if (!Double.isNaN(a) && a >= 0.0) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        // A peak altitude of 45 gives 0.5, and 0.5^0.6 is about 0.66. With no valid altitude
        // maxAlt stays at -90, the factor is clamped to 0.1 and hf is about 0.25.
        double factor = maxAlt / 90.0;
        factor = Math.min(1.0, factor);
        factor = Math.max(0.1, factor);
        hf = (float) Math.pow(factor, 0.6);
        // Needs two distinct samples above the horizon and a nonzero sweep. psi is then 0 at the
        // first and pi at the last such sample, and samples outside that span can fall outside
        // 0..pi.
        if (first >= 0 && last > first && Math.abs(cumAz[last] - cumAz[first]) > 1e-9) {
            // Scale the azimuth swept between the first and last sample above the horizon to 0..pi.
            double span = cumAz[last] - cumAz[first];
            for (int i = 0; i < n; i++) {
                psi[i] = (float) ((cumAz[i] - cumAz[first]) * Math.PI / span);
            }
        } else {
            // No horizon crossing: scale the whole azimuth range, or spread evenly if it is flat.
            double min = cumAz[0], max = cumAz[0];
            for (int i = 0; i < n; i++) {
                min = Math.min(min, cumAz[i]);
                max = Math.max(max, cumAz[i]);
            }
            for (int i = 0; i < n; i++) {
                double span = max - min;
                // A flat range spreads psi evenly, so with 96 samples sample i gets i*pi/95.
                psi[i] = span > 1e-6
                        ? (float) ((cumAz[i] - min) * Math.PI / span)
                        : (float) (i * Math.PI / (n - 1));
            }
        }
        for (int i = 0; i < n; i++) {
            above[i] = !Double.isNaN(alt[i]) && alt[i] >= 0.0;
        }
    }

    /** Build from the packed native layout [start, end, alt0, az0, ...]. Null if invalid. */
    public static SunArc fromNative(double[] packed) {
        if (packed == null || packed.length < 6) return null;
        // Two header values come first, then alt/az pairs, at least two of them. A trailing odd
        // value is dropped, so 194 values give 96 samples.
        int n = (packed.length - 2) / 2;
        double[] alt = new double[n];
        double[] az = new double[n];
        for (int i = 0; i < n; i++) {
            alt[i] = packed[2 + i * 2];
            az[i] = packed[3 + i * 2];
        }
        return new SunArc(packed[0], packed[1], alt, az);
    }

    public int size() { return alt.length; }

    /** altitude at fractional 0..1 between the first and last sample */
    public double altAt(double frac, double[] outAz) {
        double p = frac * (alt.length - 1);
        int i = (int) p;
        if (i < 0) i = 0;
        // Clamps so that i+1 stays in range, which needs at least two samples. A frac outside 0..1
        // extrapolates from the end segment.
        if (i > alt.length - 2) i = alt.length - 2;
        double f = p - i;
        double a = az[i], b = az[i + 1];
        // Interpolates across north the short way, so the azimuth written to outAz can lie just
        // below 0 or above 360.
        if (b - a > 180.0) b -= 360.0;
        if (b - a < -180.0) b += 360.0;
        double altitude = alt[i] + (alt[i + 1] - alt[i]) * f;
        if (outAz != null) outAz[0] = a + (b - a) * f;
        return altitude;
    }

    /** arc position for fractional 0..1 between the first and last sample */
    public float psiAt(double frac) {
        double p = frac * (psi.length - 1);
        int i = (int) p;
        if (i < 0) i = 0;
        if (i > psi.length - 2) i = psi.length - 2;
        float f = (float) (p - i);
        return psi[i] + (psi[i + 1] - psi[i]) * f;
    }

    /**
     * Returns -1 when no sample is at or above the horizon.
     */
    public int riseIndex() {
        for (int i = 0; i < above.length; i++) if (above[i]) return i;
        return -1;
    }

    public int setIndex() {
        for (int i = above.length - 1; i >= 0; i--) if (above[i]) return i;
        return -1;
    }
}
