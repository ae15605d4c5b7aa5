/*
 * Robolectric tests that drive ReminderScheduler and AlarmReceiver through the shadowed alarm and
 * notification managers. Each test first writes settings with Support.settings. It then either
 * lets reschedule arm alarms and fires one from the shadow, or builds an alarm intent by hand with
 * putAlarm and broadcasts it. Results are read back as scheduled alarms, posted notifications,
 * started activities and SoundPlayer state. The application and its two managers are fields shared
 * by every test, and the media player shadow is set before each test and the sound stopped after
 * it.
 */
package com.elvelin.agnihotra;

import static com.elvelin.agnihotra.Support.await;
import static com.elvelin.agnihotra.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Scheduling, a reminder going off, a standby wake-up, and the fired markers. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * The Robolectric application, whose shadowed system services collect every alarm,
     * notification and started activity the code under test produces.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before public void sounds() {
        // Every data source gets a 600000 ms (10 minute) duration and no preparation delay, so
        // SoundPlayer can start and stay playing without a real sound file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After public void quiet() {
        // SoundPlayer is reached statically, so a sound left playing would carry its isPlaying
        // state into the next test.
        SoundPlayer.stop();
    }

    /**
     * Gathers the scheduled alarms whose PendingIntent carries the given action, sorted by trigger
     * time so that get(0) is the earliest; an action with no alarms gives an empty list.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms(String action) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // The action can only be read from the intent saved in the PendingIntent's shadow,
            // since a ScheduledAlarm holds just the operation.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) out.add(a);
        }
        out.sort((x, y) -> Long.compare(x.getTriggerAtMs(), y.getTriggerAtMs()));
        return out;
    }

    @Test
    public void schedulingArmsAnAlarmClockForEachReminderAndTheStandbyWakeUps() {
        Support.settings(s -> { s.light_am.on = true; s.light_pm.on = true; s.standby_on = true; });
        ReminderScheduler.reschedule(app);
        List<ShadowAlarmManager.ScheduledAlarm> rem = alarms(AlarmReceiver.ACTION_ALARM);
        List<ShadowAlarmManager.ScheduledAlarm> wake = alarms(AlarmReceiver.ACTION_STANDBY_WAKE);
        double now = ReminderScheduler.nowJd();
        // Sun events from 3 minutes after now over four days, capped at 64 events; the array holds
        // pairs of event kind and Julian date, so ev[1] and ev[3] are the dates of the first two
        // events.
        double[] ev = SunCore.sunEvents(48.7749, 9.1749, 0, now + 3 / 1440.0, now + 4, 64);
        // ev.length / 2 is the event count, and the reminder count may differ from it by one: with
        // 8 events, 7 to 9 reminders pass.
        assertTrue(rem.size() >= ev.length / 2 - 1 && rem.size() <= ev.length / 2 + 1);
        // A non-null AlarmClockInfo shows each reminder was armed as an alarm clock.
        for (ShadowAlarmManager.ScheduledAlarm a : rem) assertTrue(a.getAlarmClockInfo() != null);
        // 3 / 1440.0 of a day is 3 minutes, so the first reminder must fall 3 minutes before an
        // event; the gap in milliseconds is rounded to whole seconds.
        int first = (int) Math.round((ReminderScheduler.epochMillis(ev[1] - 3 / 1440.0) - rem.get(0).getTriggerAtMs()) / 1000.0);
        // If the first event does not match, the second event's date is accepted instead.
        if (first != 0) first = (int) Math.round((ReminderScheduler.epochMillis(ev[3] - 3 / 1440.0) - rem.get(0).getTriggerAtMs()) / 1000.0);
        assertEquals(0, first);
        // Each wake-up comes 5 minutes before its reminder.
        assertEquals(rem.size(), wake.size());
        // 5 * 60000 is 300000 ms, compared within a 1000 ms tolerance.
        assertEquals(rem.get(0).getTriggerAtMs() - 5 * 60000, wake.get(0).getTriggerAtMs(), 1000);

        Settings off = Settings.copy(Settings.get(app));
        off.alarm_on = false;
        Settings.save(app, off);
        ReminderScheduler.reschedule(app);
        // With alarm_on false, reschedule must leave no alarm of any action, wake-ups included.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    private ShadowAlarmManager.ScheduledAlarm firstReminder() {
        // Arms alarms from the current settings and takes the earliest reminder; get(0) throws if
        // none was armed.
        ReminderScheduler.reschedule(app);
        return alarms(AlarmReceiver.ACTION_ALARM).get(0);
    }

    @Test
    public void aReminderRingsOnceAndItsPopupShowsTheEvent() throws Exception {
        Support.settings(s -> { s.at_am.on = true; s.at_pm.on = true; s.show_popup = true; });
        ShadowAlarmManager.ScheduledAlarm alarm = firstReminder();
        // Cleared first so that the single notification awaited next can only come from this
        // alarm.
        nm.cancelAll();
        shadowOf(am).fireAlarm(alarm);
        // The receiver's work can finish after fireAlarm returns, so the test polls until exactly
        // one notification is posted.
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertTrue(SoundPlayer.isPlaying());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(ReminderActivity.class.getName(), open.getComponent().getClassName());
        // The Alarm is decoded back from the intent's extras; eventKind 0 selects the sunrise text
        // and any other kind the sunset text, both formatted with hm of the event's wall time.
        ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(open);
        String time = ReminderScheduler.hm(a.eventWall);
        assertEquals(app.getString(a.eventKind == 0 ? R.string.rem_sunrise_at : R.string.rem_sunset_at, time),
                n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.rem_title_at), n.extras.getString(Notification.EXTRA_TITLE));
        // The card opened with the same intent must show that same text somewhere in its view
        // tree.
        ReminderActivity card = Support.open(ReminderActivity.class, open);
        assertTrue(OptionsActivityTest.find(card.getWindow().getDecorView(),
                app.getString(a.eventKind == 0 ? R.string.rem_sunrise_at : R.string.rem_sunset_at, time)) != null);

        // The card of a prep reminder rung on time counts the minutes to the event; its snooze
        // keeps the event's time.
        double now = ReminderScheduler.nowJd();
        Intent prep = new Intent(open);
        // Alarm time is now and the event lies 10 / 1440.0 of a day later, so the card must show
        // the event's day and month joined by " · " to a 10-minute countdown.
        ReminderScheduler.putAlarm(prep, new ReminderScheduler.Alarm(now, ReminderScheduler.TYPE_PREPARE,
                a.eventKind, a.eventWall, a.eventJdn, now + 10 / 1440.0));
        card = Support.open(ReminderActivity.class, prep);
        int[] ymd = Dates.ymdFromJdn(a.eventJdn);
        assertTrue(OptionsActivityTest.find(card.getWindow().getDecorView(), Dates.dayMonth(card, ymd[1], ymd[2])
                + " · " + app.getString(R.string.rem_in_minutes, "10")) != null);
        OptionsActivityTest.find(card.getWindow().getDecorView(), app.getString(R.string.snooze5)).performClick();
        // The click's work is posted to the main looper, so it is drained before checking that the
        // card finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card.isFinishing());
        // Taken just after the click, so the snooze alarm is found by a trigger time within 5000
        // ms of now plus 5 minutes.
        long snoozed = System.currentTimeMillis() + 5 * 60000;
        // The snooze broadcast reaches the receiver with the card's context.
        AlarmManager cardAlarms = (AlarmManager) card.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm snooze = shadowOf(cardAlarms).getScheduledAlarms().stream()
                .filter(x -> Math.abs(x.getTriggerAtMs() - snoozed) < 5000).findFirst().get();
        // The snoozed alarm must still carry the event date from the card, within 1e-9 of a day.
        assertEquals(now + 10 / 1440.0, ReminderScheduler.alarmOf(shadowOf(snooze.operation).getSavedIntent()).eventJd, 1e-9);

        // Not twice: the same alarm again posts nothing.
        SoundPlayer.stop();
        nm.cancelAll();
        // The original PendingIntent is sent again directly; when nothing is posted there is
        // nothing to wait for, so a fixed sleep gives any background work time before the looper
        // is drained and the counts checked.
        alarm.operation.send();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertFalse(SoundPlayer.isPlaying());
    }

    @Test
    public void aStaleReminderStaysSilent() throws Exception {
        Support.settings(s -> { s.at_am.on = true; s.at_pm.on = true; });
        nm.cancelAll();
        Intent late = new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_ALARM);
        double past = ReminderScheduler.nowJd() - 3 / 1440.0;
        // The alarm's own time lies 3 minutes before now, so even with both at-reminders enabled
        // the receiver must treat it as stale.
        ReminderScheduler.putAlarm(late, new ReminderScheduler.Alarm(past, ReminderScheduler.TYPE_AT, 0, 21600, 2461400));
        app.sendBroadcast(late);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertFalse(SoundPlayer.isPlaying());
    }

    @Test
    public void withStandbyOnAReminderOpensTheStandbyScreenWithTheAlarmBar() {
        Support.settings(s -> { s.prep_am.on = true; s.prep_pm.on = true; s.standby_on = true; });
        ShadowAlarmManager.ScheduledAlarm alarm = firstReminder();
        // Cleared so that peek and get return only the activity this alarm starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(am).fireAlarm(alarm);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StandbyActivity.class.getName(), start.getComponent().getClassName());
        // EXTRA_FROM_WAKE marks the start as coming from an alarm, which is what shows the alarm
        // bar checked next.
        assertTrue(start.getBooleanExtra(StandbyActivity.EXTRA_FROM_WAKE, false));
        StandbyActivity sb = Support.open(StandbyActivity.class, start);
        assertEquals(View.VISIBLE, sb.findViewById(R.id.standbyAlarmBar).getVisibility());
        // The silence button must both stop the sound and hide the bar.
        sb.findViewById(R.id.btnStandbySilence).performClick();
        assertFalse(SoundPlayer.isPlaying());
        assertEquals(View.GONE, sb.findViewById(R.id.standbyAlarmBar).getVisibility());
    }

    @Test
    public void aStandbyWakeUpOpensTheScreenThatSleepsAfterTheStay() {
        // standby_stay_after_min of 1 keeps the standby screen open until one minute after the
        // event.
        Support.settings(s -> { s.at_am.on = true; s.at_pm.on = true; s.standby_on = true; s.standby_stay_after_min = 1; });
        ReminderScheduler.reschedule(app);
        ShadowAlarmManager.ScheduledAlarm wake = alarms(AlarmReceiver.ACTION_STANDBY_WAKE).get(0);
        // The wake-up is due when it fires: move its time to now, as the alarm manager would.
        Intent saved = shadowOf(wake.operation).getSavedIntent();
        ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(saved);
        Intent due = new Intent(saved);
        // Only the alarm's own time is replaced; the event date stays, which the started activity
        // must pass on as EXTRA_TARGET_EVENT_JD.
        due.putExtra(ReminderScheduler.EXTRA_JD, ReminderScheduler.nowJd());
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(due);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StandbyActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(a.eventJd, start.getDoubleExtra(StandbyActivity.EXTRA_TARGET_EVENT_JD, 0), 1e-9);
        // Exactly one posted notification must have a full-screen intent that opens
        // StandbyActivity.
        assertEquals(1, shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n.fullScreenIntent != null && StandbyActivity.class.getName().equals(
                        shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName())).count());

        // 30 s after the event it still shows "Agnihotra now"; 70 s after, it closes itself.
        start.putExtra(StandbyActivity.EXTRA_TARGET_EVENT_JD, ReminderScheduler.nowJd() - 30 / 86400.0);
        StandbyActivity sb = Support.open(StandbyActivity.class, start);
        assertEquals(app.getString(R.string.standby_agnihotra_now), text(sb, R.id.standbyEventLabel));
        assertTrue(text(sb, R.id.standbyCountdown).startsWith("+00:00:"));
        assertFalse(sb.isFinishing());
        // 70 s after the event is past the 1-minute stay, so the screen finishes as soon as it
        // opens.
        start.putExtra(StandbyActivity.EXTRA_TARGET_EVENT_JD, ReminderScheduler.nowJd() - 70 / 86400.0);
        StandbyActivity gone = Support.open(StandbyActivity.class, start);
        assertTrue(gone.isFinishing());
    }

    @Test
    public void firedMarkersOlderThanTheWindowArePruned() {
        double now = ReminderScheduler.nowJd();
        // Keys of a light alarm dated 9 days ago and an at-alarm dated 7 days ago, so the pruning
        // window must end between 7 and 9 days.
        long old = new ReminderScheduler.Alarm(now - 9, ReminderScheduler.TYPE_LIGHT, 0, 0, 0).key();
        long recent = new ReminderScheduler.Alarm(now - 7, ReminderScheduler.TYPE_AT, 0, 0, 0).key();
        Set<Long> fired = new HashSet<>(java.util.Arrays.asList(old, recent));
        // pruneFired returns true when it removed a key, and false on the second call because
        // nothing is left to remove.
        assertTrue(ReminderScheduler.pruneFired(fired, now));
        assertEquals(java.util.Collections.singleton(recent), fired);
        assertFalse(ReminderScheduler.pruneFired(fired, now));
    }
}
