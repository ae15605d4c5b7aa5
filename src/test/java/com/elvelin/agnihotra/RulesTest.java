/*
 * Robolectric unit tests for the rules beneath the app's screens and exports: Settings.normalize,
 * Fmt.parseNum, ExportSpec.wallToUtc, the CSV's season columns and the area MoonView paints. Each
 * test calls one rule directly with chosen values and checks the exact result. The only shared
 * state is the application, used by the CSV export and by the view drawn in litPixels.
 */
package com.elvelin.agnihotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, where a fault would not show in the job tests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void normalizeReplacesOutOfRangeValuesByTheirDefaults() {
        Settings s = new Settings();
        s.prep_am.lead_min = 200;
        s.light_pm.lead_min = -1;
        s.at_am.offset_sec = 4000;
        s.volume = 150;
        s.display_zones = 0x13;
        s.standby_bg = 5;
        s.standby_stay_after_min = 75;
        s.lang = 30;
        s.text_size = 9;
        s.pdf_style = 3;
        // Each field set above lies outside its range, and normalize must replace it with the
        // value asserted below.
        Settings.normalize(s);
        assertEquals(10, s.prep_am.lead_min);
        assertEquals(3, s.light_pm.lead_min);
        assertEquals(0, s.at_am.offset_sec);
        assertEquals(80, s.volume);
        // 0x13 is 19, which normalize turns into 3.
        assertEquals(3, s.display_zones);
        assertEquals(Settings.STANDBY_BG_BLACK, s.standby_bg);
        assertEquals(5, s.standby_stay_after_min);
        assertEquals(-1, s.lang);
        assertEquals(0, s.text_size);
        assertEquals(0, s.pdf_style);
    }

    @Test
    public void parseNumTakesOneSeparatorOfEitherKind() {
        // Preset to -7 so that a successful parse shows as a changed value.
        double[] out = {-7};
        // Surrounding spaces are trimmed and a comma works as the decimal separator.
        assertTrue(Fmt.parseNum(" 48,7749 ", out));
        assertEquals(48.7749, out[0], 1e-12);
        assertTrue(Fmt.parseNum("-3.5", out));
        assertEquals(-3.5, out[0], 1e-12);
        // Two separators in one number are rejected.
        assertFalse(Fmt.parseNum("1.234,5", out));
        assertFalse(Fmt.parseNum("", out));
        assertFalse(Fmt.parseNum("north", out));
        // The failed parses leave the last parsed value of -3.5 untouched.
        assertEquals(-3.5, out[0], 1e-12);
    }

    @Test
    public void wallToUtcFollowsTheDaylightSavingSwitch() {
        Settings s = new Settings();   // UTC+1 with the EU rule
        // 29 March 2026: 01:30 is still CET, 04:00 already CEST.
        assertEquals(1800, ExportSpec.wallToUtc(s, 2026, 3, 29, 5400), 1e-3);
        // 14400 s is 04:00 local in CEST (UTC+2), giving 02:00 UTC, which is 7200 s.
        assertEquals(7200, ExportSpec.wallToUtc(s, 2026, 3, 29, 14400), 1e-3);
        // 00:30 local falls on the previous UTC day.
        assertEquals(84600, ExportSpec.wallToUtc(s, 2026, 1, 10, 1800), 1e-3);
        assertTrue(Double.isNaN(ExportSpec.wallToUtc(s, 2026, 1, 10, Double.NaN)));
    }

    /** The CSV's equinox and solstice columns around the March equinox of 2026 (20 March, 14:46 UTC). */
    @Test
    public void seasonColumnsCountTheDaysToTheNextEquinoxAndSolstice() throws Exception {
        Settings s = new Settings();
        s.lang = Lang.EN;
        ExportSpec spec = new ExportSpec(2026, 3, 19, 2026, 3, 21, 0, false, false, false,
                false, true, true, false, 0, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CsvExporter.write(app, s, spec, out);
        String[] lines = new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n");
        assertTrue(lines[5].endsWith(",Equinox (d),Solstice (d)"));
        // 19 March is 1 day before the equinox and 94 days before the 21 June solstice.
        assertTrue(lines[6], lines[6].endsWith(",1,94"));
        // On the equinox day itself the count is 0, not 1.
        assertTrue(lines[7], lines[7].endsWith(",0,93"));
        // The next equinox after 20 March is the September one: 23 September 2026, 00:05 UTC.
        assertTrue(lines[8], lines[8].endsWith(",186,92"));
    }

    /**
     * Draws MoonView at 100 by 100 pixels into a bitmap and counts pixels exactly equal to
     * moon_gold in the chosen half, x 50 to 99 or 0 to 49, so blended edge pixels do not count;
     * each half has 5000 pixels.
     */
    private int litPixels(double phase, boolean rightHalf) {
        MoonView v = new MoonView(app);
        v.setPhase(phase);
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 100, 100);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int gold = app.getResources().getColor(R.color.moon_gold), n = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = rightHalf ? 50 : 0; x < (rightHalf ? 100 : 50); x++) if (b.getPixel(x, y) == gold) n++;
        }
        return n;
    }

    @Test
    public void moonLitAreaGrowsFromNewToFullOnTheRightSide() {
        // Phases 0, 0.12, 0.25 and 0.5 run from new moon through crescent and first quarter to
        // full moon.
        int dark = litPixels(0.0, true) + litPixels(0.0, false);
        int crescentRight = litPixels(0.12, true), crescentLeft = litPixels(0.12, false);
        int quarterRight = litPixels(0.25, true), quarterLeft = litPixels(0.25, false);
        int full = litPixels(0.5, true) + litPixels(0.5, false);
        assertEquals(0, dark, 60);
        assertTrue(crescentRight > 300 && crescentLeft < 60);
        assertTrue(quarterRight > crescentRight && quarterLeft < 100);
        // A full disc must be lit nearly twice as much as the right half at first quarter, with
        // 200 pixels of slack.
        assertTrue(full > 2 * quarterRight - 200);
        // The last quarter is lit on the left.
        assertTrue(litPixels(0.75, false) > 3000 && litPixels(0.75, true) < 100);
    }
}
