/*
 * Robolectric tests that drive MainActivity through the Support helpers and check each shown value
 * against the same value computed again from SunCore, ReminderScheduler and ExportSpec for the
 * place and zone the settings hold. Each test first edits the stored Settings with
 * Support.settings and only then opens the screen, so the screen is built from a known setup.
 * Screens the main one starts (export dialog, options, language picker, standby) are fetched with
 * Support.next, and their results go back with Support.deliver or a shadow receiveResult. Exported
 * files never touch storage: a save-as request is answered with a content Uri whose output stream
 * is kept in memory.
 */
package com.elvelin.agnihotra;

import static com.elvelin.agnihotra.Support.await;
import static com.elvelin.agnihotra.Support.click;
import static com.elvelin.agnihotra.Support.next;
import static com.elvelin.agnihotra.Support.seconds;
import static com.elvelin.agnihotra.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's jobs: hero, facts, arc, moon, the two tabs, reminders, export, language, standby. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context, used to look up expected strings and to read back the saved Settings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens the main screen with no extra intent.
     */
    private MainActivity open() {
        return Support.open(MainActivity.class, null);
    }

    @Test
    public void heroShowsTheNextEventAndCountsDown() {
        // An empty edit keeps whatever Support.settings itself sets up.
        Support.settings(s -> { });
        MainActivity a = open();
        double now = ReminderScheduler.nowJd();
        // Events come back as flat (kind, Julian day) pairs, so ev[1] is the time of the first
        // event in the next two days; the last argument caps the search at four events.
        double[] ev = SunCore.sunEvents(48.7749, 9.1749, 0, now, now + 2, 4);
        // Converts that Julian day to seconds on the local wall clock for UTC+1 with DST rule 0,
        // which is how the hero formats its time.
        double wall = ReminderScheduler.wallSeconds(ev[1], 1.0, 0);
        assertEquals(ReminderScheduler.hms(wall), text(a, R.id.heroTime));
        assertEquals(app.getString(R.string.next_agnihotra), text(a, R.id.heroLabel));
        // The first three characters of the countdown text are a prefix; the rest parses as a
        // clock value.
        int left = seconds(text(a, R.id.heroCountdown).substring(3));
        // Days to seconds: an event 0.25 days away is 21600 s. The 2 s tolerance covers the time
        // between taking now and the screen drawing its countdown.
        assertEquals((ev[1] - now) * 86400, left, 2);
        // A real sleep is needed because the countdown follows the wall clock; idling the looper
        // afterwards lets the pending tick redraw it.
        try { Thread.sleep(3000); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int later = seconds(text(a, R.id.heroCountdown).substring(3));
        // After about three real seconds the countdown must have dropped by 2 to 4 seconds, so it
        // ticks and is not frozen at its first value.
        assertTrue(later <= left - 2 && later >= left - 4);
    }

    @Test
    public void factsArcAndMoonShowToday() throws Exception {
        Support.settings(s -> { });
        MainActivity a = open();
        // The local date the screen should show, taken from the same settings.
        int[] ymd = ExportSpec.todayYmd(Settings.get(app));
        String[] t = SunCore.dayTimes(ymd[0], ymd[1], ymd[2], 48.7749, 9.1749, 1.0, 0, 0.0, 0.0);
        assertEquals(t[0], text(a, R.id.valueRise));
        assertEquals(t[1], text(a, R.id.valueSet));
        assertEquals(t[2], text(a, R.id.valueTransit));
        // Day length arrives as HH:MM and is shown without a leading zero on the hours: "09:05"
        // becomes "9 h 05 min".
        assertEquals(Integer.parseInt(t[3].substring(0, 2)) + " h " + t[3].substring(3, 5) + " min",
                text(a, R.id.valueLength));
        // The moon phase is taken at local noon, moved to UT by the offset in days: with 3600 s
        // that is noon minus 1/24 day; mp[3] indexes the phase name.
        double noon = SunCore.jdFromCivil(ymd[0], ymd[1], ymd[2], 12.0);
        double[] mp = SunCore.moonPhase(noon - SunCore.utcOffsetSeconds(1.0, 0, noon) / 86400.0);
        assertEquals(app.getString(ExportSpec.PHASE_RES[(int) mp[3]]), text(a, R.id.heroMoonPhase));
        assertTrue(a.findViewById(R.id.arcView).isShown());
        // The arc shows the sunrise time: drawn without it, its pixels differ. The sun's altitude
        // reads in closed parentheses.
        SunArcView arcView = a.findViewById(R.id.arcView);
        // The arc is private, so reflection reads it to redraw the same arc with only the sunrise
        // label taken away.
        java.lang.reflect.Field arc = SunArcView.class.getDeclaredField("arc");
        arc.setAccessible(true);
        Bitmap with = draw(arcView);
        arcView.setArc((SunArc) arc.get(arcView), "", t[1].substring(0, 5));
        assertFalse(with.sameAs(draw(arcView)));
        // The dashed night path has two parts, before sunrise and after sunset, not one joined.
        java.lang.reflect.Field night = SunArcView.class.getDeclaredField("nightPath");
        night.setAccessible(true);
        PathMeasure parts = new PathMeasure((Path) night.get(arcView), false);
        // PathMeasure already stands on the first contour, so counting starts at 1 and each
        // nextContour call adds one more.
        int n = 1;
        while (parts.nextContour()) n++;
        assertEquals(2, n);
        java.lang.reflect.Method altitude = SunArcView.class.getDeclaredMethod("altitudeText", double.class);
        altitude.setAccessible(true);
        // One decimal and an explicit sign: 15.94 degrees reads "(+15.9°)".
        assertEquals("(+15.9°)", altitude.invoke(arcView, 15.94));

        // A screen left open over local midnight shows the new day's facts: the place's offset
        // puts its midnight six seconds ahead.
        double utcSec = (ReminderScheduler.nowJd() + 0.5) % 1 * 86400;
        // Picks the zone in which local time is now 86394 s, six seconds before midnight. With
        // utcSec 21600 that is 64794 s, about 17.998 h, which the next line folds to about -6.002
        // h.
        double zone = Math.floorMod(Math.round(86394 - utcSec), 86400L) / 3600.0;
        // Folds the zone into the range from -12 to +12 hours.
        double offset = zone > 12 ? zone - 24 : zone;
        // No DST rule, so the computed offset alone decides local time.
        Support.settings(s -> { s.utc_offset = offset; s.dst_rule = Settings.ST_DST_NONE; });
        MainActivity late = open();
        double wall = ReminderScheduler.wallSeconds(ReminderScheduler.nowJd(), offset, -1);
        // Sleeps until one second past local midnight: with wall at 86394 that is (86401 - 86394)
        // % 86400 = 7 s; the modulo keeps the wait short if midnight has already passed.
        Thread.sleep((long) ((86401 - wall) % 86400 * 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Recomputed after the wait, so this is the new local day.
        int[] day = ExportSpec.todayYmd(Settings.get(app));
        t = SunCore.dayTimes(day[0], day[1], day[2], 48.7749, 9.1749, offset, -1, 0.0, 0.0);
        assertEquals(t[0], text(late, R.id.valueRise));
        assertEquals(t[1], text(late, R.id.valueSet));
    }

    /**
     * The view must already be laid out, since a Bitmap cannot be created with zero width or
     * height.
     */
    private static Bitmap draw(android.view.View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void nextTabListsFourDaysInTimeOrder() {
        Support.settings(s -> { });
        MainActivity a = open();
        ListView list = a.findViewById(R.id.listContent);
        int n = list.getAdapter().getCount();
        // Four days give about eight events; 7 to 9 rows are accepted so the check holds wherever
        // the current time falls between them.
        assertTrue(n >= 7 && n <= 9);
        String rise = app.getString(R.string.sunrise), set = app.getString(R.string.sunset);
        String last = null;
        for (int i = 0; i < n; i++) {
            String[] row = (String[]) list.getAdapter().getItem(i);
            assertTrue(row[1].equals(rise) || row[1].equals(set));
            // Neighbouring rows never share a label, so sunrises and sunsets alternate.
            if (i > 0) assertFalse(row[1].equals(last));
            last = row[1];
        }
    }

    @Test
    public void yearTabListsEveryDayAndMovesBetweenYears() {
        // With the automatic zone off, the later latitude change leaves the zone at UTC+1, which
        // the expected sunrise below relies on.
        Support.settings(s -> s.auto_tz = false);
        MainActivity a = open();
        click(a, R.id.tabYear);
        ListView list = a.findViewById(R.id.listContent);
        int year = Integer.parseInt(text(a, R.id.textYear));
        // The year is built in the background, so the test waits; one header row sits above the
        // days.
        await(() -> list.getAdapter().getCount() >= 366);   // the header row counts too
        assertEquals(daysIn(year) + 1, list.getAdapter().getCount());
        click(a, R.id.btnYearPrev);
        await(() -> list.getAdapter().getCount() > 1);
        assertEquals(String.valueOf(year - 1), text(a, R.id.textYear));
        assertEquals(daysIn(year - 1) + 1, list.getAdapter().getCount());
        click(a, R.id.btnYearNext);
        // Two steps forward: back from the previous year to the current one, then to the next.
        click(a, R.id.btnYearNext);
        await(() -> list.getAdapter().getCount() > 1);
        assertEquals(String.valueOf(year + 1), text(a, R.id.textYear));
        assertEquals(daysIn(year + 1) + 1, list.getAdapter().getCount());
        // A place changed in the options is shown in the loaded year at once.
        click(a, R.id.btnOptions);
        OptionsActivity o = next(a, OptionsActivity.class);
        ((EditText) o.findViewById(R.id.editLat)).setText("-33.9249");
        click(o, R.id.btnSave);
        Support.deliver(a, o);
        await(() -> list.getAdapter().getCount() > 1);
        // Expected first-day sunrise for the new latitude, with the longitude and zone left
        // unchanged.
        double[] jan1 = SunCore.displayDay(year + 1, 1, 1, -33.9249, 9.1749, 0, 1.0, 0, 0, 0);
        // Row 0 is the header, so row 1 is January 1; its second child holds the sunrise.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals(ExportSpec.hms(jan1[0]), ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals(daysIn(year + 1) + 1, list.getAdapter().getCount());
    }

    private static int daysIn(int y) {
        // Gregorian leap years: 2024 and 2000 give 366, 1900 gives 365.
        return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0 ? 366 : 365;
    }

    @Test
    public void reminderSwitchTurnsTheAlarmsOffAndOn() {
        // At least one reminder is enabled, so opening the screen has alarms to arm.
        Support.settings(s -> s.prep_am.on = true);
        MainActivity a = open();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(text(a, R.id.heroReminderLabel).startsWith(app.getString(R.string.on_label)));
        // The switch clears alarm_on and cancels every armed alarm; the second tap restores both.
        click(a, R.id.heroReminder);
        assertFalse(Settings.get(app).alarm_on);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(app.getString(R.string.reminder_off_label), text(a, R.id.heroReminderLabel));
        click(a, R.id.heroReminder);
        assertTrue(Settings.get(app).alarm_on);
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
        // When on, the label names the prep reminder followed by 10'.
        assertTrue(text(a, R.id.heroReminderLabel).contains(app.getString(R.string.reminder_prep) + " 10'"));
    }

    /** Export dialog with the given dates and format, then "save as" into memory; returns the file. */
    private byte[] export(MainActivity a, String from, String to, int button) {
        click(a, R.id.btnExport);
        PdfOptionsActivity dlg = next(a, PdfOptionsActivity.class);
        ((EditText) dlg.findViewById(R.id.editFrom)).setText(from);
        ((EditText) dlg.findViewById(R.id.editTo)).setText(to);
        click(dlg, button);
        // The dialog must finish with OK before its result is handed to the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        Support.deliver(a, dlg);
        return save(a);
    }

    private byte[] save(MainActivity a) {
        // The main screen answers the export by asking for a save location with a create-document
        // request.
        Intent saveAs = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.getAction());
        Uri uri = Uri.parse("content://test/export");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Anything the screen writes to this Uri lands in the in-memory stream.
        shadowOf(a.getContentResolver()).registerOutputStream(uri, file);
        TextView status = a.findViewById(R.id.textStatus);
        // Cleared so the wait below sees only the status written by this save.
        status.setText("");
        shadowOf(a).receiveResult(saveAs, Activity.RESULT_OK, new Intent().setData(uri));
        // The file is written in the background; the status message marks the end.
        await(() -> status.getText().length() > 0);
        return file.toByteArray();
    }

    @Test
    public void csvExportWritesTheChosenDays() {
        Support.settings(s -> { });
        MainActivity a = open();
        String csv = new String(export(a, "2026-03-01", "2026-03-10", R.id.btnExportCsv), StandardCharsets.UTF_8);
        // The first character is skipped before splitting the file into lines.
        String[] lines = csv.substring(1).split("\n");
        assertEquals(app.getString(R.string.csv_saved, "Agnihotra-2026-03-01_2026-03-10.csv"), text(a, R.id.textStatus));
        assertTrue(lines[0].startsWith("# " + app.getString(R.string.app_title)));
        // The range counts both ends: March 1 to 10 is 10 days.
        assertTrue(lines[1].contains("2026-03-01 - 2026-03-10 (10 days)"));
        assertTrue(lines[5].startsWith("Date,Weekday,Sunrise,Sunset"));
        assertEquals(16, lines.length);
        String rise = SunCore.dayTimes(2026, 3, 10, 48.7749, 9.1749, 1.0, 0, 0.0, 0.0)[0];
        assertTrue(lines[15].startsWith("2026-03-10,Tue," + rise + ","));
    }

    @Test
    public void exportDialogRefusesBadDatesAndReversedRanges() {
        Support.settings(s -> { });
        MainActivity a = open();
        click(a, R.id.btnExport);
        PdfOptionsActivity dlg = next(a, PdfOptionsActivity.class);
        ((EditText) dlg.findViewById(R.id.editFrom)).setText("2026-02-30");
        click(dlg, R.id.btnExportCsv);
        assertEquals(app.getString(R.string.pdf_invalid_date), text(dlg, R.id.textPdfStatus));
        ((EditText) dlg.findViewById(R.id.editFrom)).setText("2026-05-01");
        ((EditText) dlg.findViewById(R.id.editTo)).setText("2026-04-01");
        click(dlg, R.id.btnExportPdf);
        assertEquals(app.getString(R.string.pdf_invalid_range), text(dlg, R.id.textPdfStatus));
        // On either refusal the dialog stays open for a correction.
        assertFalse(dlg.isFinishing());
    }

    @Test
    public void pdfExportHoldsEachDaysSunriseOnEveryPage() {
        Support.settings(s -> { s.name = "New York"; s.lat = 40.7128; s.lon = -74.006; s.utc_offset = -5;
            s.dst_rule = Settings.ST_DST_US; s.output_moon = true; });
        MainActivity a = open();
        // ISO-8859-1 maps each byte to one character, so the PDF's text operators can be searched
        // as strings.
        String pdf = new String(export(a, "2026-07-01", "2026-07-07", R.id.btnExportPdf), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        for (int d = 1; d <= 7; d++) {
            String rise = SunCore.dayTimes(2026, 7, d, 40.7128, -74.006, -5.0, Settings.ST_DST_US, 0.0, 0.0)[0];
            // Each sunrise must appear as the operand of a PDF show-text operator.
            assertTrue(rise, pdf.contains("(" + rise + ") Tj"));
        }
        assertTrue(pdf.contains("(UTC-5 \u00b7 " + app.getString(R.string.dst_us) + ") Tj"));
        assertTrue(pdf.contains("(" + app.getString(R.string.pdf_col_phase) + ") Tj"));
        assertFalse(pdf.contains("?"));
        // Seven days fit on one page.
        assertTrue(pdf.contains("/Count 1 "));

        String year = new String(export(a, "2026-01-01", "2027-02-04", R.id.btnExportPdf), StandardCharsets.ISO_8859_1);
        // The greedy leading match leaves the last "/Count n" in the file as the captured number.
        int pages = Integer.parseInt(year.replaceAll("(?s).*/Count (\\d+).*", "$1"));
        assertTrue(pages > 3);
        // Every page repeats the Sunrise column header, so the header count equals the page count.
        assertEquals(pages, year.split("\\(Sunrise\\) Tj").length - 1);
        assertTrue(year.contains("(Page " + pages + " of " + pages + ") Tj"));
    }

    @Test
    public void pdfOfAnEmptyRangeFailsAndWritesNothing() {
        Support.settings(s -> { });
        MainActivity a = open();
        click(a, R.id.btnExport);
        PdfOptionsActivity dlg = next(a, PdfOptionsActivity.class);
        Intent reversed = new Intent().putExtra(PdfOptionsActivity.EXTRA_FORMAT, "pdf");
        // An export spec with May 2 before May 1 is built by hand, skipping the dialog's own
        // checks.
        ExportSpec.writeToIntent(new ExportSpec(2026, 5, 2, 2026, 5, 1, 0, true, true, true,
                false, false, false, false, 0, false), reversed);
        // Fed in as if the dialog had returned it.
        shadowOf(a).receiveResult(dlg.getIntent(), Activity.RESULT_OK, reversed);
        // The save writes zero bytes and the status reports the failure.
        assertEquals(0, save(a).length);
        assertEquals(app.getString(R.string.pdf_failed), text(a, R.id.textStatus));
    }

    @Test
    public void languagePickerRecreatesTheScreenInTheChosenLanguage() {
        Support.settings(s -> { });
        // Built with a controller because the recreated screen is a new instance that only the
        // controller hands back.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(text(c.get(), R.id.locDetails).startsWith("48.7749"));
        click(c.get(), R.id.btnLanguage);
        LanguagePickerActivity picker = next(c.get(), LanguagePickerActivity.class);
        ListView list = picker.findViewById(R.id.listLanguages);
        // List rows sit one ahead of the Lang indexes, so German is at position 1 + Lang.DE.
        list.performItemClick(null, 1 + Lang.DE, 1 + Lang.DE);
        assertTrue(picker.isFinishing());
        assertEquals(Lang.DE, Settings.get(app).lang);
        // Pausing, resuming and idling lets the pending recreation run before the new instance is
        // read.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity now = c.get();
        // The German screen writes the latitude with a decimal comma.
        assertTrue(text(now, R.id.locDetails), text(now, R.id.locDetails).startsWith("48,7749"));
    }

    @Test
    public void standbyFromTheMainScreenShowsCountdownClockAndReminder() {
        // An "at" reminder is on, so standby has a next reminder to show.
        Support.settings(s -> s.at_pm.on = true);
        MainActivity a = open();
        click(a, R.id.btnStandby);
        StandbyActivity sb = next(a, StandbyActivity.class);
        assertTrue(text(sb, R.id.standbyCountdown).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertFalse(text(sb, R.id.standbyClock).isEmpty());
        assertTrue(text(sb, R.id.standbyReminderInfo).startsWith(
                app.getString(R.string.standby_next_reminder, app.getString(R.string.reminder_at))));
        assertNotNull(sb.findViewById(R.id.standbyMoon));
        // A tap on the shift container stores layout 1 and puts the clock block first.
        click(sb, R.id.standbyShiftContainer);
        assertEquals(1, Settings.get(app).standby_layout);
        android.view.ViewGroup box = sb.findViewById(R.id.standbyShiftContainer);
        assertEquals(R.id.standbyClockBlock, box.getChildAt(0).getId());
    }
}
