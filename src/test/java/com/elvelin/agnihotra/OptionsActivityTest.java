/*
 * Robolectric tests for the options screen: each of its pages saves what was typed or picked into
 * Settings, and the screens it opens (export dialog, standby preview, about, map picker, sound
 * browser) hand their results back. Support.startStub runs once before all tests and
 * Support.stopStub once after them. Location tests press "find now" and wait for the status to
 * leave its searching message; saveKeepsTheZone then checks the saved zone and waits for the
 * place-resolved broadcast the save sends. View lookups in screens without ids go through find, a
 * depth-first search by visible text, and sound tests open the browser from the reminders page and
 * save after choosing.
 */
package com.elvelin.agnihotra;

import static com.elvelin.agnihotra.Support.await;
import static com.elvelin.agnihotra.Support.click;
import static com.elvelin.agnihotra.Support.next;
import static com.elvelin.agnihotra.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The options screen's pages and the screens that it opens. */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    /**
     * Application context, used for expected strings, Settings reads, receivers and permissions.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Static and run once, before any test in the class.
     */
    @BeforeClass public static void stub() throws Exception { Support.startStub(); }

    @AfterClass public static void stopStub() throws Exception { Support.stopStub(); }

    /**
     * Opens the options screen with no extra intent.
     */
    private OptionsActivity open() {
        return Support.open(OptionsActivity.class, null);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void everyPageShowsInTurnWithItsLabels() {
        Support.settings(s -> { });
        OptionsActivity o = open();
        // Four parallel arrays: tab i shows page i, on which view labels[i] carries text
        // strings[i].
        int[] tabs = {R.id.tabLocation, R.id.tabOutput, R.id.tabReminder, R.id.tabStandby, R.id.tabGeneral};
        int[] pages = {R.id.pageLocation, R.id.pageOutput, R.id.pageReminder, R.id.pageStandby, R.id.pageGeneral};
        int[] labels = {R.id.btnFindNow, R.id.checkOutMoon, R.id.checkPrepAm, R.id.checkStandbyOn, R.id.btnAbout};
        int[] strings = {R.string.find_now, R.string.output_moon, R.string.reminder_prep, R.string.standby_enable, R.string.about};
        for (int i = 0; i < tabs.length; i++) {
            click(o, tabs[i]);
            for (int j = 0; j < pages.length; j++) {
                // Only the page of the clicked tab is visible; every other page is not.
                assertEquals(i == j, o.findViewById(pages[j]).getVisibility() == View.VISIBLE);
            }
            assertEquals(app.getString(strings[i]), text(o, labels[i]));
        }
        assertEquals(app.getString(R.string.latitude), ((EditText) o.findViewById(R.id.editLat)).getHint().toString());
    }

    @Test
    public void locationPageSavesCoordinatesAndRefusesALatitudeOf95() {
        Support.settings(s -> s.auto_tz = false);
        OptionsActivity o = open();
        // A latitude of 95 lies outside -90 to 90, so the save is refused with a status message
        // and the screen stays open.
        type(o, R.id.editLat, "95");
        click(o, R.id.btnSave);
        assertEquals(app.getString(R.string.invalid_place), text(o, R.id.textStatus));
        assertFalse(o.isFinishing());
        type(o, R.id.editLat, "18.5204");
        // A decimal comma is accepted: "73,8567" saves as 73.8567.
        type(o, R.id.editLon, "73,8567");
        type(o, R.id.editOffset, "5.5");
        ((Spinner) o.findViewById(R.id.spinnerDst)).setSelection(0);
        click(o, R.id.btnSave);
        assertTrue(o.isFinishing());
        Settings s = Settings.get(app);
        assertEquals(18.5204, s.lat, 1e-4);
        assertEquals(73.8567, s.lon, 1e-4);
        assertEquals(5.5, s.utc_offset, 1e-9);
        assertEquals(-1, s.dst_rule);
    }

    @Test
    public void outputSamplesFollowTheCheckBoxesAndOpenExportSavesAndOpensTheDialog() {
        Support.settings(s -> { });
        // Opened from the main screen so the options result has somewhere to go.
        MainActivity main = Support.open(MainActivity.class, null);
        click(main, R.id.btnOptions);
        OptionsActivity o = next(main, OptionsActivity.class);
        click(o, R.id.tabOutput);
        int[] ymd = ExportSpec.todayYmd(Settings.get(app));
        // d[2] is the local midday time in seconds of the day, the value the sample shows.
        double[] d = SunCore.displayDay(ymd[0], ymd[1], ymd[2], 48.7749, 9.1749, 0, 1.0, 0, 0, 0);
        assertEquals(ExportSpec.hms(d[2]), text(o, R.id.sampleOutMidday));
        ((CheckBox) o.findViewById(R.id.checkOutUtc)).setChecked(true);
        String utc = text(o, R.id.sampleOutMidday);
        int offset = SunCore.utcOffsetSeconds(1.0, 0, SunCore.jdFromCivil(ymd[0], ymd[1], ymd[2], 12));
        // The UTC sample is local time minus the offset at local noon: 12:10:00 with 3600 s shows
        // 11:10:00.
        assertEquals(ExportSpec.hms(d[2] - offset), utc);
        ((CheckBox) o.findViewById(R.id.checkOutMoon)).setChecked(false);
        // This button saves the checkboxes first; the main screen then opens the export dialog,
        // which starts from the saved values.
        click(o, R.id.btnOpenExport);
        assertTrue(Settings.get(app).output_utc);
        assertFalse(Settings.get(app).output_moon);
        Support.deliver(main, o);
        PdfOptionsActivity dlg = next(main, PdfOptionsActivity.class);
        assertTrue(((CheckBox) dlg.findViewById(R.id.checkExportUtc)).isChecked());
        assertFalse(((CheckBox) dlg.findViewById(R.id.checkExportMoon)).isChecked());
    }

    @Test
    public void remindersPageArmsTheNextReminderBeforeTheEvent() {
        Support.settings(s -> { });
        OptionsActivity o = open();
        click(o, R.id.tabReminder);
        ((CheckBox) o.findViewById(R.id.checkPrepAm)).setChecked(true);
        // Prep 20 minutes before the morning event, light 7 minutes before the evening one, and
        // "at" offset -30 seconds.
        type(o, R.id.editPrepAm, "20");
        ((CheckBox) o.findViewById(R.id.checkLightPm)).setChecked(true);
        type(o, R.id.editLightPm, "7");
        ((CheckBox) o.findViewById(R.id.checkAtAm)).setChecked(true);
        type(o, R.id.editAtAm, "-30");
        click(o, R.id.btnSave);
        Settings s = Settings.get(app);
        assertTrue(s.prep_am.on && s.light_pm.on && s.at_am.on);
        assertEquals(20, s.prep_am.lead_min);
        assertEquals(7, s.light_pm.lead_min);
        assertEquals(-30, s.at_am.offset_sec);

        double now = ReminderScheduler.nowJd();
        // Event pairs from a little before now to two days ahead, at most eight, in the same
        // (kind, Julian day) form the scheduler uses.
        double[] ev = SunCore.sunEvents(48.7749, 9.1749, 0, now - 0.1, now + 2, 8);
        List<Long> expected = new ArrayList<>();
        for (int i = 0; i < ev.length; i += 2) {
            // Kind 0 takes the prep and "at" reminders, 20/1440 and 30/86400 of a day before the
            // event; any other kind takes the light reminder 7/1440 day before.
            double[] at = ev[i] == 0 ? new double[]{ev[i + 1] - 20 / 1440.0, ev[i + 1] - 30 / 86400.0}
                    : new double[]{ev[i + 1] - 7 / 1440.0};
            // Reminder times already past are not expected to be armed.
            for (double t : at) if (t > now) expected.add(ReminderScheduler.epochMillis(t));
        }
        java.util.Collections.sort(expected);
        AlarmManager am = (AlarmManager) o.getSystemService(Context.ALARM_SERVICE);
        // Copied into a new list so it can be sorted by trigger time.
        List<ShadowAlarmManager.ScheduledAlarm> armed = new ArrayList<>(shadowOf(am).getScheduledAlarms());
        armed.sort((x, y) -> Long.compare(x.getTriggerAtMs(), y.getTriggerAtMs()));
        // Only the first two alarms are compared, each within one second.
        assertEquals(expected.get(0), armed.get(0).getTriggerAtMs(), 1000);
        assertEquals(expected.get(1), armed.get(1).getTriggerAtMs(), 1000);
    }

    @Test
    public void standbyPageSavesAndPreviewsTheUnsavedLook() {
        Support.settings(s -> { });
        OptionsActivity o = open();
        click(o, R.id.tabStandby);
        ((Spinner) o.findViewById(R.id.spinnerStandbyBg)).setSelection(1);
        ((SeekBar) o.findViewById(R.id.seekStandbyBrightness)).setProgress(40);
        assertEquals("40%", text(o, R.id.textStandbyBrightnessVal));
        click(o, R.id.btnStandbyPreview);
        StandbyActivity sb = next(o, StandbyActivity.class);
        // The preview shows the unsaved choice: background 1's colour and brightness 40 as 0.4.
        assertEquals(0xFF13111B, ((ColorDrawable) sb.findViewById(R.id.standbyRoot).getBackground()).getColor());
        assertEquals(0.4f, sb.getWindow().getAttributes().screenBrightness, 1e-6);
        // The stored background is still 0, so the preview did not save anything.
        assertEquals(0, Settings.get(app).standby_bg);
        ((CheckBox) o.findViewById(R.id.checkStandbyOn)).setChecked(true);
        type(o, R.id.editStandbyWakeBefore, "9");
        click(o, R.id.btnSave);
        Settings s = Settings.get(app);
        assertTrue(s.standby_on);
        assertEquals(9, s.standby_wake_before_min);
        assertEquals(1, s.standby_bg);
        assertEquals(40, s.standby_brightness);
    }

    @Test
    public void generalPageSavesTheTextSizeAndAboutCopiesTheContact() {
        Support.settings(s -> { });
        OptionsActivity o = open();
        click(o, R.id.tabGeneral);
        o.findViewById(R.id.radioTextLarge).performClick();
        click(o, R.id.btnSave);
        assertEquals(Settings.TEXT_SIZE_LARGE, Settings.get(app).text_size);
        MainActivity again = Support.open(MainActivity.class, null);
        // A main screen opened afterwards runs at font scale 1.25.
        assertEquals(1.25f, again.getResources().getConfiguration().fontScale, 1e-6);

        click(o, R.id.btnAbout);
        AboutActivity about = next(o, AboutActivity.class);
        // The content's first child holds the tab row as its own first child.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        tabs = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        // Each tab is clicked in turn, so the copy button is present when searched for.
        for (int i = 0; i < 3; i++) tabs.getChildAt(i).performClick();
        View copy = find(about.getWindow().getDecorView(), app.getString(R.string.info_copy));
        copy.performClick();
        ClipboardManager cm = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text holds the contact address.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("info@beispielhof.example"));
    }

    /**
     * Depth-first in child order, returning the first TextView whose text equals the label, or
     * null. contentEquals compares any CharSequence, styled text included; an empty label matches
     * the first empty text field, such as the map search box.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void findNow(OptionsActivity o) {
        TextView status = o.findViewById(R.id.textStatus);
        click(o, R.id.btnFindNow);
        // Finishes once the status shows anything other than the searching message.
        await(() -> !status.getText().toString().equals(app.getString(R.string.loc_searching)));
    }

    /** Saves, checks the saved zone, then waits for the place lookup that the save starts. */
    private void saveKeepsTheZone(OptionsActivity o, double offset, int dstRule) {
        // An array so the anonymous receiver can set the flag.
        boolean[] resolved = {false};
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { resolved[0] = true; }
        };
        // Not exported, so only broadcasts from this app reach it.
        app.registerReceiver(r, new IntentFilter(LocationFinder.ACTION_PLACE_RESOLVED), Context.RECEIVER_NOT_EXPORTED);
        click(o, R.id.btnSave);
        // Checked straight after the click: the zone is stored by the save itself, before the
        // place lookup reports back.
        assertEquals(offset, Settings.get(app).utc_offset, 1e-9);
        assertEquals(dstRule, Settings.get(app).dst_rule);
        await(() -> resolved[0]);
        // Unregistered so the receiver does not outlive the test.
        app.unregisterReceiver(r);
    }

    @Test
    public void findNowFallsBackToTheIpLocation() {
        // IP lookup allowed and permission granted but no device fix set, so the chain falls back
        // to the IP location.
        Support.settings(s -> s.allow_ip = true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OptionsActivity o = open();
        findNow(o);
        assertEquals(app.getString(R.string.loc_ip_ok), text(o, R.id.textStatus));
        assertEquals("Pune, Maharashtra, India", text(o, R.id.editPlaceName));
        assertEquals("18.5204", text(o, R.id.editLat));
        // The offset field shows two decimals: 5.5 reads "5.50".
        assertEquals("5.50", text(o, R.id.editOffset));
        assertEquals(app.getString(R.string.dst_none), ((TextView) ((Spinner) o.findViewById(R.id.spinnerDst)).getSelectedView()).getText());
        assertEquals("560", text(o, R.id.editHeight));
        saveKeepsTheZone(o, 5.5, Settings.ST_DST_NONE);
        // Without the automatic time zone, the offset and DST rule set by hand stay.
        Support.settings(s -> { s.allow_ip = true; s.auto_tz = false; });
        OptionsActivity manual = open();
        findNow(manual);
        assertEquals("18.5204", text(manual, R.id.editLat));
        assertEquals("1.00", text(manual, R.id.editOffset));
        assertEquals(app.getString(R.string.dst_eu), ((TextView) ((Spinner) manual.findViewById(R.id.spinnerDst)).getSelectedView()).getText());
    }

    @Test
    public void findNowNamesADeviceFixByReverseLookup() {
        Support.settings(s -> s.allow_ip = false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OptionsActivity o = open();
        LocationManager lm = o.getSystemService(LocationManager.class);
        // GPS is enabled and holds a fresh last fix, 10 m accurate and stamped now, which the
        // chain turns into a place by reverse lookup.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-36.85);
        fix.setLongitude(174.76);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        findNow(o);
        assertEquals(app.getString(R.string.source_windows), text(o, R.id.textStatus));
        assertEquals("Auckland, Auckland, New Zealand", text(o, R.id.editPlaceName));
        assertEquals("26", text(o, R.id.editHeight));
        assertEquals("12.00", text(o, R.id.editOffset));
        saveKeepsTheZone(o, 12, Settings.ST_DST_NZ);
    }

    @Test
    public void findNowWithoutIpAndFixIsOffline() {
        // No IP lookup and no device fix, so the status reads offline and the latitude keeps its
        // old value.
        Support.settings(s -> s.allow_ip = false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OptionsActivity o = open();
        findNow(o);
        assertEquals(app.getString(R.string.loc_offline), text(o, R.id.textStatus));
        assertEquals("48.7749", text(o, R.id.editLat));
        // Without the permission the chain reports a denial instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] reason = {null};
        // Called directly so the callback's reason can be read; without the permission it is
        // "denied".
        LocationFinder.locate(app, true, (found, ok, why) -> reason[0] = why);
        await(() -> reason[0] != null);
        assertEquals("denied", reason[0]);
    }

    @Test
    public void aPickOnTheMapFillsTheLocation() {
        Support.settings(s -> s.auto_tz = false);
        OptionsActivity o = open();
        // The tick is only stored when the whole page is saved below.
        click(o, R.id.checkAutoTz);   // ticked before the pick, saved only with the rest
        click(o, R.id.btnPickMap);
        MapPickerActivity map = next(o, MapPickerActivity.class);
        View earth = find(map.getWindow().getDecorView(), app.getString(R.string.map_pick_hint));
        ViewGroup root = (ViewGroup) earth.getParent();
        // The view after the hint text is the map; laid out at 720 by 360, one degree spans two
        // pixels each way.
        View view = root.getChildAt(root.indexOfChild(earth) + 1);
        view.layout(0, 0, 720, 360);
        // (-36.85, 174.76): Auckland
        float x = (float) ((174.76 + 180) / 360 * 720), y = (float) ((90 + 36.85) / 180 * 360);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the tap posted before the pick is used.
        shadowOf(Looper.getMainLooper()).idle();
        find(map.getWindow().getDecorView(), app.getString(R.string.map_use)).performClick();
        Support.deliver(o, map);
        // Coordinates from the map are filled with four decimals.
        assertEquals("-36.8500", text(o, R.id.editLat));
        assertEquals("174.7600", text(o, R.id.editLon));
        // The place lookup started by the pick is done once the status is empty again.
        await(() -> text(o, R.id.textStatus).isEmpty());
        assertEquals("Auckland, Auckland, New Zealand", text(o, R.id.editPlaceName));
        assertEquals("12.00", text(o, R.id.editOffset));
        // Spinner position minus one is the DST rule index, 3 here, which the save stores as the
        // New Zealand rule.
        assertEquals(3, ((Spinner) o.findViewById(R.id.spinnerDst)).getSelectedItemPosition() - 1);
        click(o, R.id.btnSave);
        assertEquals(12, Settings.get(app).utc_offset, 1e-9);
        assertEquals(Settings.ST_DST_NZ, Settings.get(app).dst_rule);
    }

    @Test
    public void mapSearchListsMatchesAndSaysWhenThereAreNone() {
        Support.settings(s -> { });
        MapPickerActivity map = Support.open(MapPickerActivity.class,
                MapPickerActivity.intent(app, 48.7749, 9.1749));
        View decor = map.getWindow().getDecorView();
        // The first empty text field in the tree is the search box.
        EditText q = (EditText) find(decor, "");
        q.setText("Wellin");
        find(decor, app.getString(R.string.map_search_btn)).performClick();
        // Results arrive in the background, so the test waits for the match to appear.
        await(() -> find(decor, "Wellington, Wellington, New Zealand") != null);
        find(decor, "Wellington, Wellington, New Zealand").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a result shows its country and zone.
        assertTrue(find(decor, app.getString(R.string.map_country_tz, "New Zealand", "UTC+12")) != null);
        find(decor, app.getString(R.string.map_use)).performClick();
        Intent result = shadowOf(map).getResultIntent();
        // The result hands back the chosen coordinates as "lat" and "lon" extras.
        assertEquals(-41.2866, result.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(174.7756, result.getDoubleExtra("lon", 0), 1e-4);

        MapPickerActivity again = Support.open(MapPickerActivity.class,
                MapPickerActivity.intent(app, 48.7749, 9.1749));
        View d2 = again.getWindow().getDecorView();
        ((EditText) find(d2, "")).setText("Atlantis");
        find(d2, app.getString(R.string.map_search_btn)).performClick();
        await(() -> find(d2, app.getString(R.string.map_nothing)) != null);
    }

    /** Opens the sound browser for the "at" sound from the reminders page. */
    private SoundBrowserActivity browse(OptionsActivity o) {
        click(o, R.id.tabReminder);
        click(o, R.id.btnSoundAtBrowse);
        return next(o, SoundBrowserActivity.class);
    }

    /**
     * Choose returns the sound to the options screen, idling lets it fill the field, and only the
     * save puts it into Settings.
     */
    private static void choose(OptionsActivity o, SoundBrowserActivity b) {
        find(b.getWindow().getDecorView(), b.getString(R.string.snd_choose)).performClick();
        Support.deliver(o, b);
        shadowOf(Looper.getMainLooper()).idle();
        click(o, R.id.btnSave);
    }

    /** Hands the browser a picked file, as the system picker would. */
    private static void pickFile(SoundBrowserActivity b, byte[] content) throws Exception {
        find(b.getWindow().getDecorView(), b.getString(R.string.choose_wav)).performClick();
        // The browser asks the system picker for a document to open.
        Intent pick = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A real temp file stands in for the chosen document, handed back as a file Uri.
        java.io.File f = java.io.File.createTempFile("sound", ".wav");
        java.nio.file.Files.write(f.toPath(), content);
        shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
    }

    /**
     * A standard 44-byte RIFF/WAVE header for 8-bit mono PCM at 8000 Hz, one byte per sample,
     * followed by zero-filled samples: wav(2) is 44 + 16000 = 16044 bytes.
     */
    static byte[] wav(int seconds) {
        int rate = 8000, data = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8; the fmt chunk is 16 bytes, with format 1
        // (PCM), 1 channel, 8000 samples and 8000 bytes per second, block align 1 and 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(data);
        return b.array();
    }

    @Test
    public void aBuiltInSoundChosenInTheBrowserIsSaved() {
        Support.settings(s -> { });
        OptionsActivity o = open();
        SoundBrowserActivity b = browse(o);
        // Ids 8-15 are the high strikes: 13 is the high "Ding".
        find(b.getWindow().getDecorView(), app.getString(R.string.snd_ding) + " · "
                + app.getString(R.string.snd_var_high)).performClick();
        choose(o, b);
        assertEquals(13, Settings.get(app).sound_at);
    }

    @Test
    public void anOwnWavIsCheckedCopiedAndSaved() throws Exception {
        Support.settings(s -> { });
        OptionsActivity o = open();
        SoundBrowserActivity b = browse(o);
        // Bytes without a WAV header are refused as invalid.
        pickFile(b, "not a sound".getBytes());
        assertTrue(find(b.getWindow().getDecorView(), app.getString(R.string.wav_invalid)) != null);
        // 61 seconds is refused as too long; the 2-second file that follows is accepted.
        pickFile(b, wav(61));
        assertTrue(find(b.getWindow().getDecorView(), app.getString(R.string.wav_too_long)) != null);
        pickFile(b, wav(2));
        choose(o, b);
        Settings s = Settings.get(app);
        assertEquals(Settings.SND_CUSTOM, s.sound_at);
        assertTrue(s.custom_wav.endsWith(".wav"));
        // The saved path points to a copy with the same length as the picked file.
        assertEquals(44 + 16000, new java.io.File(s.custom_wav).length());
    }
}
