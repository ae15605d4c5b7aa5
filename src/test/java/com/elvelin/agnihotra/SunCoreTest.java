package com.elvelin.agnihotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native core against an independent reference: the npm package astronomy-engine 2.1.19,
 * SearchAltitude(Sun, observer at height 0, -0.8333 degrees) for sunrise and sunset,
 * SearchMoonPhase for the moon, converted to the place's wall clock.
 */
@RunWith(RobolectricTestRunner.class)
public class SunCoreTest {

    private static int sec(String hms) {
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    private static void day(int y, int m, int d, double lat, double lon, double off, int rule,
                            String rise, String set) {
        String[] t = SunCore.dayTimes(y, m, d, lat, lon, off, rule, 0.0, 0.0);
        assertEquals(rise, sec(rise), sec(t[0]), 4);
        assertEquals(set, sec(set), sec(t[1]), 4);
        assertEquals(sec(set) - sec(rise), sec(t[3]), 8);
    }

    @Test
    public void sunriseAndSunsetAgreeWithTheReference() {
        day(2026, 6, 21, 48.7749, 9.1749, 1, 0, "05:20:02", "21:30:10");        // Stuttgart, CEST
        day(2026, 1, 15, 18.5204, 73.8567, 5.5, -1, "07:09:48", "18:18:06");    // Pune
        day(2026, 12, 21, -33.8688, 151.2093, 10, 2, "05:40:38", "20:05:24");   // Sydney, AEDT
        day(2026, 3, 20, 40.7128, -74.006, -5, 1, "06:59:18", "19:08:11");      // New York, EDT
    }

    @Test
    public void heightLowersTheHorizonAndWidensTheDay() {
        String[] low = SunCore.dayTimes(2026, 6, 21, 48.7749, 9.1749, 1, 0, 0.0, 0.0);
        String[] high = SunCore.dayTimes(2026, 6, 21, 48.7749, 9.1749, 1, 0, 0.0, 1000.0);
        assertTrue(sec(high[0]) < sec(low[0]) - 60);
        assertTrue(sec(high[1]) > sec(low[1]) + 60);
    }

    @Test
    public void polarDayAndNightHaveNoRiseOrSet() {
        for (int m : new int[]{6, 12}) {
            String[] t = SunCore.dayTimes(2026, m, 21, 69.6496, 18.956, 1, 0, 0.0, 0.0);
            assertEquals("--:--:--", t[0]);
            assertEquals("--:--:--", t[1]);
            assertEquals("--:--:--", t[3]);
        }
        // Polar day: the sun stays up, so the arc is above the horizon all day.
        SunArc arc = SunArc.fromNative(SunCore.sunArc(2026, 6, 21, 69.6496, 18.956, 0, 1, 0, 96));
        assertEquals(0, arc.riseIndex());
        assertEquals(95, arc.setIndex());
    }

    /** One hour before and after each rule's switches (instants in UTC). */
    @Test
    public void daylightSavingSwitchesForEachRule() {
        // EU 2026: 29 March 01:00 UTC to 25 October 01:00 UTC.
        switchAt(1, 0, 2026, 3, 29, 1.0, 3600);
        switchAt(1, 0, 2026, 10, 25, 1.0, 7200);
        // US (UTC-5) 2026: 8 March 02:00 EST = 07:00 UTC; 1 November 02:00 EDT = 06:00 UTC.
        switchAt(-5, 1, 2026, 3, 8, 7.0, -18000);
        switchAt(-5, 1, 2026, 11, 1, 6.0, -14400);
        // AU (UTC+10) 2026: 5 April 03:00 AEDT = 4 April 16:00 UTC; 4 October 02:00 AEST = 3 October 16:00 UTC.
        switchAt(10, 2, 2026, 4, 4, 16.0, 39600);
        switchAt(10, 2, 2026, 10, 3, 16.0, 36000);
        // NZ (UTC+12) 2026: 5 April 03:00 NZDT = 4 April 14:00 UTC; 27 September 02:00 NZST = 26 September 14:00 UTC.
        switchAt(12, 3, 2026, 4, 4, 14.0, 46800);
        switchAt(12, 3, 2026, 9, 26, 14.0, 43200);
        // No rule: never a switch; an unknown rule behaves as EU.
        assertEquals(19800, SunCore.utcOffsetSeconds(5.5, -1, SunCore.jdFromCivil(2026, 7, 1, 0)));
        assertEquals(7200, SunCore.utcOffsetSeconds(1, 7, SunCore.jdFromCivil(2026, 7, 1, 0)));
    }

    private static void switchAt(double off, int rule, int y, int m, int d, double hourUt, int before) {
        int shift = before == (int) Math.round(off * 3600) ? 3600 : -3600;
        assertEquals(before, SunCore.utcOffsetSeconds(off, rule, SunCore.jdFromCivil(y, m, d, hourUt - 0.01)));
        assertEquals(before + shift, SunCore.utcOffsetSeconds(off, rule, SunCore.jdFromCivil(y, m, d, hourUt + 0.01)));
    }

    @Test
    public void knownNewAndFullMoon() {
        double[] nm = SunCore.moonPhase(SunCore.jdFromCivil(2026, 2, 17, 12 + 1.8 / 60));
        double[] fm = SunCore.moonPhase(SunCore.jdFromCivil(2026, 3, 3, 11 + 38.5 / 60));
        assertEquals(0.0, Math.min(nm[0], 1 - nm[0]), 0.0005);
        assertEquals(0.0, nm[1], 0.001);
        assertEquals(0, (int) nm[3]);
        assertEquals(0.5, fm[0], 0.0005);
        assertEquals(1.0, fm[1], 0.001);
        assertEquals(4, (int) fm[3]);
        // 14 days after the new moon of 17 February 12:02 UTC.
        assertEquals(14.0, SunCore.moonPhase(SunCore.jdFromCivil(2026, 3, 3, 12.03))[2], 0.01);
    }

    @Test
    public void eventsAlternateAndDisplayDayMatchesDayTimes() {
        double from = SunCore.jdFromCivil(2026, 6, 21, 0), to = from + 4;
        double[] ev = SunCore.sunEvents(48.7749, 9.1749, 0, from, to, 64);
        assertEquals(16, ev.length);
        for (int i = 0; i < ev.length; i += 2) {
            assertEquals((i / 2) % 2, (int) ev[i]);
            assertTrue(ev[i + 1] > from && ev[i + 1] < to);
            if (i > 0) assertTrue(ev[i + 1] > ev[i - 1]);
        }
        assertEquals(6, SunCore.sunEvents(48.7749, 9.1749, 0, from, to, 3).length);

        double[] v = SunCore.displayDay(2026, 6, 21, 48.7749, 9.1749, 0, 1, 0, 30, -60);
        String[] t = SunCore.dayTimes(2026, 6, 21, 48.7749, 9.1749, 1, 0, 0.0, 0.0);
        assertEquals(sec(t[0]), v[0], 1);
        assertEquals(sec(t[1]), v[1], 1);
        assertEquals(sec(t[2]), v[2], 1);
        assertEquals(v[0] + 30, v[6], 1e-6);
        assertEquals(v[1] - 60, v[7], 1e-6);
        // Zones against CEST: East (UTC+2, EU) +1 h, West (UTC+0, EU) -1 h, Asia +3:30, UTC -2 h.
        assertArrayEquals(new double[]{v[0] + 3600, v[0] - 3600, v[0] + 12600, v[0] - 7200},
                new double[]{v[14], v[15], v[16], v[17]}, 1e-3);
        assertEquals(64.7, v[3], 0.1);   // noon altitude: 90 - 48.77 + 23.43
    }
}
