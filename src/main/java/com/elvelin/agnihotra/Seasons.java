package com.elvelin.agnihotra;

/**
 * Days to the next equinox and solstice. The instants come from Meeus, Astronomical Algorithms,
 * chapter 27 (mean instants of table 27.B for the years 1000..3000, corrected by the periodic
 * terms of table 27.C); the day of an event is its UTC date.
 */
public final class Seasons {

    private Seasons() {}

    private static final double[][] MEAN = {
            {2451623.80984, 365242.37404, 0.05169, -0.00411, -0.00057},   // March equinox
            {2451716.56767, 365241.62603, 0.00325, 0.00888, -0.00030},    // June solstice
            {2451810.21715, 365242.01767, -0.11575, 0.00337, 0.00078},    // September equinox
            {2451900.05952, 365242.74049, -0.06223, -0.00823, 0.00032}};  // December solstice

    private static final double[][] TERMS = {
            {485, 324.96, 1934.136}, {203, 337.23, 32964.467}, {199, 342.08, 20.186},
            {182, 27.85, 445267.112}, {156, 73.14, 45036.886}, {136, 171.52, 22518.443},
            {77, 222.54, 65928.934}, {74, 296.72, 3034.906}, {70, 243.58, 9037.513},
            {58, 119.81, 33718.147}, {52, 297.17, 150.678}, {50, 21.02, 2281.226},
            {45, 247.54, 29929.562}, {44, 325.15, 31555.956}, {29, 60.93, 4443.417},
            {18, 155.12, 67555.328}, {17, 288.79, 4562.452}, {16, 198.04, 62894.029},
            {14, 199.76, 31436.921}, {12, 95.39, 14577.848}, {12, 287.11, 31931.756},
            {12, 320.81, 34777.259}, {9, 227.73, 1222.114}, {8, 15.45, 16859.074}};

    /** JDE of event k (0 March equinox, 1 June solstice, 2 September equinox, 3 December solstice). */
    static double eventJde(int year, int k) {
        double y = (year - 2000) / 1000.0;
        double[] c = MEAN[k];
        double jde0 = c[0] + y * (c[1] + y * (c[2] + y * (c[3] + y * c[4])));
        double t = (jde0 - 2451545.0) / 36525.0;
        double w = Math.toRadians(35999.373 * t - 2.47);
        double dl = 1 + 0.0334 * Math.cos(w) + 0.0007 * Math.cos(2 * w);
        double s = 0;
        for (double[] term : TERMS) s += term[0] * Math.cos(Math.toRadians(term[1] + term[2] * t));
        return jde0 + 0.00001 * s / dl;
    }

    public static int daysUntilEquinox(int y, int m, int d) {
        return daysUntil(y, m, d, 0, 2);
    }

    public static int daysUntilSolstice(int y, int m, int d) {
        return daysUntil(y, m, d, 1, 3);
    }

    private static int daysUntil(int y, int m, int d, int k1, int k2) {
        long day = Dates.jdn(y, m, d);
        for (int year = y; year <= y + 1; year++) {
            for (int k : new int[]{k1, k2}) {
                long eventDay = (long) Math.floor(eventJde(year, k) + 0.5);
                if (eventDay >= day) return (int) (eventDay - day);
            }
        }
        return -1;
    }
}
