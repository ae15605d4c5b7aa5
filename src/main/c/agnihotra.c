/*
 * Native sun and moon core behind SunCore (library "agnihotra").
 *
 * Sun: Meeus, Astronomical Algorithms, ch. 25 (solar coordinates), ch. 22 (nutation),
 * ch. 12 (sidereal time). Moon: Meeus ch. 47 (main periodic terms). Delta T: the polynomials
 * of Espenak and Meeus. Sunrise and sunset are the moments when the sun's centre stands at
 * -0.8333 degrees (refraction plus semi-diameter), lowered by the dip of the horizon for the
 * observer's height. All instants are Julian dates in UT.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>

#define PI 3.14159265358979323846
#define RAD (PI / 180.0)
#define SYNODIC 29.530588853

static double norm360(double a) { a = fmod(a, 360.0); return a < 0 ? a + 360.0 : a; }

/* ---------- calendar ---------- */

static double jd_civil(int y, int m, int d, double hour) {
    if (m <= 2) { y -= 1; m += 12; }
    int a = (int) floor(y / 100.0);
    int b = 2 - a + (int) floor(a / 4.0);
    return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + d + b - 1524.5 + hour / 24.0;
}

static void civil_of(double jd, int *y, int *m, int *d) {
    double z = floor(jd + 0.5), f = jd + 0.5 - z, a = z;
    if (z >= 2299161) { double al = floor((z - 1867216.25) / 36524.25); a = z + 1 + al - floor(al / 4); }
    double b = a + 1524, c = floor((b - 122.1) / 365.25), dd = floor(365.25 * c);
    double e = floor((b - dd) / 30.6001);
    *d = (int) (b - dd - floor(30.6001 * e) + f);
    *m = (int) (e < 14 ? e - 1 : e - 13);
    *y = (int) (*m > 2 ? c - 4716 : c - 4715);
}

/* weekday of a date, 0 = Sunday */
static int weekday(int y, int m, int d) { return (int) fmod(floor(jd_civil(y, m, d, 0) + 1.5), 7.0); }

/* day of month of the n-th (1..) Sunday, or of the last Sunday when n is 0 */
static int sunday(int y, int m, int n) {
    if (n > 0) return 1 + (7 - weekday(y, m, 1)) % 7 + 7 * (n - 1);
    int last = (int) (jd_civil(m == 12 ? y + 1 : y, m == 12 ? 1 : m + 1, 1, 0) - jd_civil(y, m, 1, 0));
    return last - weekday(y, m, last);
}

/* ---------- time zones ---------- */

static int utc_offset_sec(double offHours, int rule, double jd) {
    int base = (int) lround(offHours * 3600.0);
    if (rule == -1) return base;
    int y, m, d;
    civil_of(jd, &y, &m, &d);
    double std = offHours / 24.0, start, end;
    int south = 0;
    switch (rule) {
        case 1: /* US: 2nd Sunday of March 02:00 standard .. 1st Sunday of November 02:00 daylight */
            start = jd_civil(y, 3, sunday(y, 3, 2), 2) - std;
            end = jd_civil(y, 11, sunday(y, 11, 1), 2) - std - 1 / 24.0;
            break;
        case 2: /* AU: 1st Sunday of October 02:00 standard .. 1st Sunday of April 03:00 daylight */
            south = 1;
            start = jd_civil(y, 10, sunday(y, 10, 1), 2) - std;
            end = jd_civil(y, 4, sunday(y, 4, 1), 3) - std - 1 / 24.0;
            break;
        case 3: /* NZ: last Sunday of September 02:00 standard .. 1st Sunday of April 03:00 daylight */
            south = 1;
            start = jd_civil(y, 9, sunday(y, 9, 0), 2) - std;
            end = jd_civil(y, 4, sunday(y, 4, 1), 3) - std - 1 / 24.0;
            break;
        default: /* EU: last Sunday of March 01:00 UTC .. last Sunday of October 01:00 UTC */
            start = jd_civil(y, 3, sunday(y, 3, 0), 1);
            end = jd_civil(y, 10, sunday(y, 10, 0), 1);
            break;
    }
    int dst = south ? (jd >= start || jd < end) : (jd >= start && jd < end);
    return base + (dst ? 3600 : 0);
}

/* ---------- Delta T (Espenak and Meeus), seconds ---------- */

static double delta_t(double jd) {
    double y = 2000.0 + (jd - 2451544.5) / 365.2425, t;
    if (y < 1900) { t = (y - 1820) / 100; return -20 + 32 * t * t; }
    if (y < 1920) { t = y - 1900; return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t; }
    if (y < 1941) { t = y - 1920; return 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t; }
    if (y < 1961) { t = y - 1950; return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547; }
    if (y < 1986) { t = y - 1975; return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718; }
    if (y < 2005) { t = y - 2000; return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t; }
    if (y < 2050) { t = y - 2000; return 62.92 + 0.32217 * t + 0.005589 * t * t; }
    if (y < 2150) { t = (y - 1820) / 100; return -20 + 32 * t * t - 0.5628 * (2150 - y); }
    t = (y - 1820) / 100; return -20 + 32 * t * t;
}

/* ---------- nutation, obliquity, sidereal time ---------- */

typedef struct { double dpsi, eps; } Nut;

static Nut nutation(double T) {
    double om = (125.04452 - 1934.136261 * T) * RAD;
    double ls = (280.4665 + 36000.7698 * T) * RAD, lm = (218.3165 + 481267.8813 * T) * RAD;
    Nut n;
    n.dpsi = (-17.20 * sin(om) - 1.32 * sin(2 * ls) - 0.23 * sin(2 * lm) + 0.21 * sin(2 * om)) / 3600.0;
    double deps = (9.20 * cos(om) + 0.57 * cos(2 * ls) + 0.10 * cos(2 * lm) - 0.09 * cos(2 * om)) / 3600.0;
    n.eps = 23.0 + 26.0 / 60 + (21.448 - 46.8150 * T - 0.00059 * T * T + 0.001813 * T * T * T) / 3600.0 + deps;
    return n;
}

/* apparent sidereal time at Greenwich, degrees */
static double gast(double jdUt, Nut n) {
    double T = (jdUt - 2451545.0) / 36525.0;
    double g = 280.46061837 + 360.98564736629 * (jdUt - 2451545.0) + 0.000387933 * T * T - T * T * T / 38710000.0;
    return norm360(g + n.dpsi * cos(n.eps * RAD));
}

/* ---------- sun and moon in ecliptic coordinates ---------- */

typedef struct { double lon, lat, dist_km; } Ecl;

static Ecl sun_ecl(double T, Nut n) {
    double L0 = 280.46646 + 36000.76983 * T + 0.0003032 * T * T;
    double M = (357.52911 + 35999.05029 * T - 0.0001537 * T * T) * RAD;
    double e = 0.016708634 - 0.000042037 * T - 0.0000001267 * T * T;
    double C = (1.914602 - 0.004817 * T - 0.000014 * T * T) * sin(M)
             + (0.019993 - 0.000101 * T) * sin(2 * M) + 0.000289 * sin(3 * M);
    double R = 1.000001018 * (1 - e * e) / (1 + e * cos(M + C * RAD));
    Ecl s = { norm360(L0 + C + n.dpsi - 20.4898 / 3600.0 / R), 0.0, R * 149597870.7 };
    return s;
}

static const signed char LR_ARG[][4] = {
    {0,0,1,0},{2,0,-1,0},{2,0,0,0},{0,0,2,0},{0,1,0,0},{0,0,0,2},{2,0,-2,0},{2,-1,-1,0},
    {2,0,1,0},{2,-1,0,0},{0,1,-1,0},{1,0,0,0},{0,1,1,0},{2,0,0,-2},{0,0,1,2},{0,0,1,-2},
    {4,0,-1,0},{0,0,3,0},{4,0,-2,0},{2,1,-1,0},{2,1,0,0},{1,0,-1,0},{1,1,0,0},{2,-1,1,0},
    {2,0,2,0},{4,0,0,0},{2,0,-3,0},{0,1,-2,0},{2,0,-1,2},{2,-1,-2,0},{1,0,1,0},{2,-2,0,0}};
static const double LR_L[] = {
    6288774,1274027,658314,213618,-185116,-114332,58793,57066,53322,45758,-40923,-34720,
    -30383,15327,-12528,10980,10675,10034,8548,-7888,-6766,-5163,4987,4036,3994,3861,3665,
    -2689,-2602,2390,-2348,2236};
static const double LR_R[] = {
    -20905355,-3699111,-2955968,-569925,48888,-3149,246158,-152138,-170733,-204586,-129620,
    108743,104755,10321,0,79661,-34782,-23210,-21636,24208,30824,-8379,-16675,-12831,-10445,
    -11650,14403,-7003,0,10056,6322,-9884};
static const signed char B_ARG[][4] = {
    {0,0,0,1},{0,0,1,1},{0,0,1,-1},{2,0,0,-1},{2,0,-1,1},{2,0,-1,-1},{2,0,0,1},{0,0,2,1},
    {2,0,1,-1},{0,0,2,-1},{2,-1,0,-1},{2,0,-2,-1},{2,0,1,1},{2,1,0,-1},{2,-1,-1,1},{2,-1,0,1},
    {2,-1,-1,-1},{0,1,-1,-1},{4,0,-1,-1},{0,1,0,1},{0,0,0,3},{0,1,-1,1},{1,0,0,1},{0,1,1,1},
    {0,1,1,-1},{0,1,0,-1},{1,0,0,-1},{0,0,3,1},{4,0,0,-1},{4,0,-1,1}};
static const double B_B[] = {
    5128122,280602,277693,173237,55413,46271,32573,17198,9266,8822,8216,4324,4200,-3359,2463,
    2211,2065,-1870,1828,-1794,-1749,-1565,-1491,-1475,-1410,-1344,-1335,1107,1021,833};

static Ecl moon_ecl(double T, Nut n) {
    double Lp = 218.3164477 + 481267.88123421 * T - 0.0015786 * T * T + T * T * T / 538841.0;
    double D = (297.8501921 + 445267.1114034 * T - 0.0018819 * T * T + T * T * T / 545868.0) * RAD;
    double M = (357.5291092 + 35999.0502909 * T - 0.0001536 * T * T) * RAD;
    double Mp = (134.9633964 + 477198.8675055 * T + 0.0087414 * T * T + T * T * T / 69699.0) * RAD;
    double F = (93.2720950 + 483202.0175233 * T - 0.0036539 * T * T) * RAD;
    double A1 = (119.75 + 131.849 * T) * RAD, A2 = (53.09 + 479264.290 * T) * RAD;
    double A3 = (313.45 + 481266.484 * T) * RAD, E = 1 - 0.002516 * T - 0.0000074 * T * T;
    double sl = 0, sr = 0, sb = 0;
    for (unsigned i = 0; i < sizeof LR_L / sizeof LR_L[0]; i++) {
        double arg = LR_ARG[i][0] * D + LR_ARG[i][1] * M + LR_ARG[i][2] * Mp + LR_ARG[i][3] * F;
        double f = LR_ARG[i][1] == 0 ? 1 : (abs(LR_ARG[i][1]) == 1 ? E : E * E);
        sl += f * LR_L[i] * sin(arg);
        sr += f * LR_R[i] * cos(arg);
    }
    for (unsigned i = 0; i < sizeof B_B / sizeof B_B[0]; i++) {
        double arg = B_ARG[i][0] * D + B_ARG[i][1] * M + B_ARG[i][2] * Mp + B_ARG[i][3] * F;
        double f = B_ARG[i][1] == 0 ? 1 : (abs(B_ARG[i][1]) == 1 ? E : E * E);
        sb += f * B_B[i] * sin(arg);
    }
    double Lr = Lp * RAD;
    sl += 3958 * sin(A1) + 1962 * sin(Lr - F) + 318 * sin(A2);
    sb += -2235 * sin(Lr) + 382 * sin(A3) + 175 * sin(A1 - F) + 175 * sin(A1 + F)
          + 127 * sin(Lr - Mp) - 115 * sin(Lr + Mp);
    Ecl m = { norm360(Lp + sl / 1e6 + n.dpsi), sb / 1e6, 385000.56 + sr / 1000.0 };
    return m;
}

/* ---------- horizontal coordinates ---------- */

typedef struct { double alt, az, dist_km; } Hor;

static Hor horizontal(int moon, double jdUt, double lat, double lon) {
    double T = (jdUt + delta_t(jdUt) / 86400.0 - 2451545.0) / 36525.0;
    Nut n = nutation(T);
    Ecl e = moon ? moon_ecl(T, n) : sun_ecl(T, n);
    double eps = n.eps * RAD, l = e.lon * RAD, b = e.lat * RAD;
    double ra = atan2(sin(l) * cos(eps) - tan(b) * sin(eps), cos(l));
    double dec = asin(sin(b) * cos(eps) + cos(b) * sin(eps) * sin(l));
    double H = (gast(jdUt, n) + lon) * RAD - ra, p = lat * RAD;
    Hor h;
    h.alt = asin(sin(p) * sin(dec) + cos(p) * cos(dec) * cos(H)) / RAD;
    h.az = norm360(atan2(-cos(dec) * sin(H), sin(dec) * cos(p) - cos(dec) * cos(H) * sin(p)) / RAD);
    h.dist_km = e.dist_km;
    return h;
}

/* altitude above the rise/set altitude: negative below it */
static double above_horizon(int moon, double jd, double lat, double lon, double heightM) {
    Hor h = horizontal(moon, jd, lat, lon);
    double dip = 0.0346 * sqrt(heightM > 0 ? heightM : 0);
    double h0 = moon ? 0.7275 * asin(6378.14 / h.dist_km) / RAD - 0.5667 : -0.8333;
    return h.alt - (h0 - dip);
}

/*
 * Every crossing of the rise/set altitude in [from, to): kinds (0 rise, 1 set) and times,
 * at most max of them. Returns their count.
 */
static int crossings(int moon, double lat, double lon, double hm, double from, double to,
                     int max, int *kind, double *when) {
    double step = moon ? 1.0 / 72 : 1.0 / 48;
    int n = 0;
    double a = from, fa = above_horizon(moon, a, lat, lon, hm);
    while (a < to && n < max) {
        double b = a + step < to ? a + step : to;
        double fb = above_horizon(moon, b, lat, lon, hm);
        if ((fa < 0) != (fb < 0)) {
            double lo = a, hi = b, flo = fa;
            for (int i = 0; i < 28; i++) {
                double mid = 0.5 * (lo + hi), fm = above_horizon(moon, mid, lat, lon, hm);
                if ((fm < 0) == (flo < 0)) { lo = mid; flo = fm; } else hi = mid;
            }
            double t = 0.5 * (lo + hi);
            if (t >= from && t < to) { kind[n] = fa < 0 ? 0 : 1; when[n] = t; n++; }
        }
        a = b; fa = fb;
    }
    return n;
}

/* the sun's upper transit nearest to jd */
static double transit(double jd, double lat, double lon) {
    double t = jd;
    for (int i = 0; i < 4; i++) {
        double T = (t + delta_t(t) / 86400.0 - 2451545.0) / 36525.0;
        Nut n = nutation(T);
        Ecl e = sun_ecl(T, n);
        double eps = n.eps * RAD, l = e.lon * RAD;
        double ra = atan2(sin(l) * cos(eps), cos(l)) / RAD;
        double H = fmod(gast(t, n) + lon - ra + 540.0, 360.0) - 180.0;
        t -= H / 360.98564736629;
    }
    return t;
}

/* ---------- moon phase ---------- */

static double elongation(double jd) {
    double T = (jd + delta_t(jd) / 86400.0 - 2451545.0) / 36525.0;
    Nut n = nutation(T);
    return norm360(moon_ecl(T, n).lon - sun_ecl(T, n).lon);
}

/* [phase 0..1, illuminated fraction, age in days, phase index 0..7] */
static void moon_phase(double jd, double *out) {
    double T = (jd + delta_t(jd) / 86400.0 - 2451545.0) / 36525.0;
    Nut n = nutation(T);
    Ecl m = moon_ecl(T, n), s = sun_ecl(T, n);
    double el = norm360(m.lon - s.lon), phase = el / 360.0;
    double cpsi = cos(m.lat * RAD) * cos(el * RAD), psi = acos(cpsi);
    double i = atan2(s.dist_km * sin(psi), m.dist_km - s.dist_km * cpsi);
    double tn = jd - phase * SYNODIC;
    for (int k = 0; k < 5; k++) tn -= (fmod(elongation(tn) + 180.0, 360.0) - 180.0) / 12.190749;
    double age = jd - tn;
    if (age < 0) age += SYNODIC;
    out[0] = phase;
    out[1] = (1 + cos(i)) / 2;
    out[2] = age;
    out[3] = (double) ((int) lround(phase * 8) % 8);
}

/* ---------- the local day ---------- */

/* JD (UT) of local midnight starting the civil day y-m-d */
static double local_midnight(int y, int m, int d, double offHours, int rule) {
    double t = jd_civil(y, m, d, 0) - offHours / 24.0;
    double t2 = jd_civil(y, m, d, 0) - utc_offset_sec(offHours, rule, t) / 86400.0;
    return jd_civil(y, m, d, 0) - utc_offset_sec(offHours, rule, t2) / 86400.0;
}

/* wall seconds of jd in a zone, wrapped into that zone's day */
static double wall_sec(double jd, double offHours, int rule) {
    double local = jd + utc_offset_sec(offHours, rule, jd) / 86400.0 + 0.5;
    return (local - floor(local)) * 86400.0;
}

typedef struct { double rise, set, transit, t0, t1; } SunDay;

static SunDay sun_day(int y, int m, int d, double lat, double lon, double hm, double off, int rule) {
    SunDay s;
    int kind[8];
    double when[8];
    s.t0 = local_midnight(y, m, d, off, rule);
    int ny, nm, nd;
    civil_of(jd_civil(y, m, d, 12) + 1, &ny, &nm, &nd);
    s.t1 = local_midnight(ny, nm, nd, off, rule);
    s.rise = s.set = NAN;
    int n = crossings(0, lat, lon, hm, s.t0, s.t1, 8, kind, when);
    for (int i = 0; i < n; i++) {
        if (kind[i] == 0 && isnan(s.rise)) s.rise = when[i];
        if (kind[i] == 1 && isnan(s.set)) s.set = when[i];
    }
    double tr = transit(jd_civil(y, m, d, 12) - lon / 360.0, lat, lon);
    if (tr < s.t0) tr = transit(tr + 1, lat, lon);
    if (tr >= s.t1) tr = transit(tr - 1, lat, lon);
    s.transit = tr;
    return s;
}

static void hms(double sec, char *buf) {
    if (isnan(sec) || sec < 0) { snprintf(buf, 32, "--:--:--"); return; }
    long s = lround(sec);
    if (s >= 86400) s = 86399;
    snprintf(buf, 32, "%02ld:%02ld:%02ld", s / 3600, (s % 3600) / 60, s % 60);
}

/* ---------- JNI ---------- */

static jdoubleArray doubles(JNIEnv *env, const double *v, int n) {
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    return a;
}

JNIEXPORT jdouble JNICALL Java_com_elvelin_agnihotra_SunCore_jdFromCivil(
        JNIEnv *env, jclass cls, jint y, jint m, jint d, jdouble hour) {
    return jd_civil(y, m, d, hour);
}

JNIEXPORT jint JNICALL Java_com_elvelin_agnihotra_SunCore_utcOffsetSeconds(
        JNIEnv *env, jclass cls, jdouble offHours, jint rule, jdouble jd) {
    return utc_offset_sec(offHours, rule, jd);
}

JNIEXPORT jobjectArray JNICALL Java_com_elvelin_agnihotra_SunCore_dayTimes(
        JNIEnv *env, jclass cls, jint y, jint m, jint d, jdouble lat, jdouble lon,
        jdouble off, jint rule, jdouble unused, jdouble hm) {
    SunDay s = sun_day(y, m, d, lat, lon, hm, off, rule);
    char buf[4][32];
    double rise = isnan(s.rise) ? NAN : wall_sec(s.rise, off, rule);
    double set = isnan(s.set) ? NAN : wall_sec(s.set, off, rule);
    hms(rise, buf[0]);
    hms(set, buf[1]);
    hms(wall_sec(s.transit, off, rule), buf[2]);
    hms(!isnan(s.rise) && !isnan(s.set) && s.set > s.rise ? (s.set - s.rise) * 86400.0 : NAN, buf[3]);
    jobjectArray out = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; out && i < 4; i++)
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, buf[i]));
    return out;
}

JNIEXPORT jdoubleArray JNICALL Java_com_elvelin_agnihotra_SunCore_sunEvents(
        JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jdouble hm, jdouble from,
        jdouble to, jint max) {
    if (max < 0) max = 0;
    if (max > 512) max = 512;
    int kind[512];
    double when[512], v[1024];
    int n = crossings(0, lat, lon, hm, from, to, max, kind, when);
    for (int i = 0; i < n; i++) { v[2 * i] = kind[i]; v[2 * i + 1] = when[i]; }
    return doubles(env, v, 2 * n);
}

JNIEXPORT jdoubleArray JNICALL Java_com_elvelin_agnihotra_SunCore_sunArc(
        JNIEnv *env, jclass cls, jint y, jint m, jint d, jdouble lat, jdouble lon, jdouble hm,
        jdouble off, jint rule, jint samples) {
    if (samples < 2) samples = 2;
    if (samples > 2000) samples = 2000;
    double v[2 + 2 * 2000];
    double t0 = local_midnight(y, m, d, off, rule);
    int ny, nm, nd;
    civil_of(jd_civil(y, m, d, 12) + 1, &ny, &nm, &nd);
    double t1 = local_midnight(ny, nm, nd, off, rule);
    v[0] = t0;
    v[1] = t1;
    for (int i = 0; i < samples; i++) {
        Hor h = horizontal(0, t0 + (t1 - t0) * i / (samples - 1), lat, lon);
        v[2 + 2 * i] = h.alt;
        v[3 + 2 * i] = h.az;
    }
    return doubles(env, v, 2 + 2 * samples);
}

JNIEXPORT jdoubleArray JNICALL Java_com_elvelin_agnihotra_SunCore_moonPhase(
        JNIEnv *env, jclass cls, jdouble jd) {
    double v[4];
    moon_phase(jd, v);
    return doubles(env, v, 4);
}

JNIEXPORT jdoubleArray JNICALL Java_com_elvelin_agnihotra_SunCore_displayDay(
        JNIEnv *env, jclass cls, jint y, jint m, jint d, jdouble lat, jdouble lon, jdouble hm,
        jdouble off, jint rule, jdouble atAm, jdouble atPm) {
    static const double ZONE_OFF[4] = { 2.0, 0.0, 5.5, 0.0 };
    static const int ZONE_RULE[4] = { 0, 0, -1, -1 };
    double v[26];
    SunDay s = sun_day(y, m, d, lat, lon, hm, off, rule);
    double ev[3] = { s.rise, s.set, s.transit };
    for (int i = 0; i < 3; i++) v[i] = isnan(ev[i]) ? NAN : wall_sec(ev[i], off, rule);
    v[3] = horizontal(0, s.transit, lat, lon).alt;
    v[4] = isnan(s.rise) ? NAN : horizontal(0, s.rise, lat, lon).az;
    v[5] = isnan(s.set) ? NAN : horizontal(0, s.set, lat, lon).az;
    v[6] = v[0] + atAm;
    v[7] = v[1] + atPm;
    int kind[8];
    double when[8];
    v[8] = v[9] = NAN;
    int n = crossings(1, lat, lon, hm, s.t0, s.t1, 8, kind, when);
    for (int i = 0; i < n; i++) {
        if (kind[i] == 0 && isnan(v[8])) v[8] = wall_sec(when[i], off, rule);
        if (kind[i] == 1 && isnan(v[9])) v[9] = wall_sec(when[i], off, rule);
    }
    moon_phase(0.5 * (s.t0 + s.t1), v + 10);
    for (int z = 0; z < 4; z++)
        for (int k = 0; k < 3; k++)
            v[14 + 4 * k + z] = isnan(ev[k]) ? NAN : wall_sec(ev[k], ZONE_OFF[z], ZONE_RULE[z]);
    return doubles(env, v, 26);
}
