package com.elvelin.agnihotra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Schedules the reminders:
 *   TYPE_PREPARE  some minutes before the event,
 *   TYPE_LIGHT    some minutes before the event,
 *   TYPE_AT       at the event plus an offset.
 * Implemented as an alarm clock (AlarmManager.setAlarmClock), falling back to
 * an inexact window if the alarm clock is refused.
 */
public final class ReminderScheduler {
    private static final String TAG = "AgnihotraAlarm";

    // reminder types
    public static final int TYPE_PREPARE = 0;
    public static final int TYPE_LIGHT = 1;
    public static final int TYPE_AT = 2;

    // request codes 0..SLOTS-1 are the alarm slots
    private static final int SLOTS = 32;          // capacity

    // request code of a snooze; outside the slot range, so rescheduling
    // does not cancel a running snooze.
    public static final int SNOOZE_CODE = 100;

    // request code of the activity shown with the alarm clock
    private static final int SHOW_CODE = 1;
    // separate request-code range for standby wake-ups
    private static final int STANDBY_SLOT_BASE = 200;
    private static final int STANDBY_SLOTS = 32;

    // whether a reminder of this type also gets a standby wake-up, per settings
    public static boolean isStandbyTrigger(Settings s, int type) {
        if (type == TYPE_PREPARE) return s.standby_wake_prep;
        if (type == TYPE_LIGHT) return s.standby_wake_light;
        if (type == TYPE_AT) return s.standby_wake_at;
        // Unknown types never get a standby wake-up.
        return false;
    }

    private static Intent standbyIntent(Context ctx) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction(AlarmReceiver.ACTION_STANDBY_WAKE);
        return i;
    }

    private static PendingIntent standbyBroadcast(Context ctx, int code, Alarm a) {
        Intent i = standbyIntent(ctx);
        if (a != null) putAlarm(i, a);
        return PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    public static final String EXTRA_EVENT_KIND = "eventKind"; // 0 am, otherwise pm

    // Reminders carry the identity of their event.
    public static final String EXTRA_EVENT_WALL = "eventWall";
    public static final String EXTRA_EVENT_JDN = "eventJdn";

    // One planned alarm: "fires at jd, part of event", as carried into the intent.
    public static final class Alarm {
        public double jd;          // trigger time, unit: JD days
        public int type;           // TYPE_PREPARE / TYPE_LIGHT / TYPE_AT
        public int eventKind;      // 0 am, otherwise pm
        public double eventWall;   // wall-clock seconds of the event in the location time zone
        public long eventJdn;      // local day number of the event
        public double eventJd;     // point in time of the event, unit: JD days
        public Alarm(double jd, int type, int eventKind, double eventWall, long eventJdn) {
            this(jd, type, eventKind, eventWall, eventJdn, jd);
        }

        public Alarm(double jd, int type, int eventKind, double eventWall, long eventJdn, double eventJd) {
            this.jd = jd; this.type = type; this.eventKind = eventKind;
            this.eventWall = eventWall; this.eventJdn = eventJdn; this.eventJd = eventJd;
        }

        // identity of this point in time -- to register "already fired".
        // The type belongs to it, so different reminders at the same
        // point in time stay distinct.
        public long key() { return Math.round(jd * 86400.0) * 4L + (type & 0x3); }
    }

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_JD = "jd";
    public static final String EXTRA_EVENT_JD = "eventJd"; // event the reminder belongs to

    public static final String EXTRA_SNOOZE = "snooze";

    // preferences file and keys
    private static final String PREFS = "AgnihotraZeitenV2";
    private static final String KEY_FIRED = "fired_alarms";
    private static final String KEY_SNOOZE = "snooze_code";

    // how long fired markers are kept
    private static final double FIRED_WINDOW_DAYS = 8.0;

    public static List<Alarm> alarms(Settings s, double now) {
        List<Alarm> list = new ArrayList<>();
        // With reminders off, the list is empty. reschedule then arms nothing after cancelling
        // every slot.
        if (!s.alarm_on) return list;
        // Two minutes is 2/1440 of a day, about 0.00139 days. The window ends four days ahead.
        double from = now - 2.0 / 60.0 / 24.0; // events from the last two minutes still count
        double to = now + 4.0;
        double[] ev = SunCore.sunEvents(s.lat, s.lon, s.height_m, from, to, 64);
        // sunEvents returns flat (kind, jd) pairs. Checking i + 1 < ev.length means a trailing
        // unpaired value is ignored.
        for (int i = 0; i + 1 < ev.length; i += 2) {
            int kind = (int) ev[i];
            double eventJd = ev[i + 1];
            // NaN = no event
            if (Double.isNaN(eventJd)) continue;
            boolean am = (kind == 0);
            Settings.LeadReminder prep = am ? s.prep_am : s.prep_pm;
            Settings.LeadReminder light = am ? s.light_am : s.light_pm;
            Settings.TimeReminder at = am ? s.at_am : s.at_pm;
            // identity of the event for the reminders:
            // wall clock and day number in the location time zone.
            double eventWall = Math.round(wallSeconds(eventJd, s.utc_offset, s.dst_rule));
            long eventJdn = localJdn(eventJd, s.utc_offset, s.dst_rule);
            // lead_min is in minutes and jd in days: 10 minutes is 10/1440, about 0.00694 days. A
            // negative lead disables the reminder.
            if (prep.on && prep.lead_min >= 0)
                list.add(new Alarm(eventJd - prep.lead_min / 1440.0, TYPE_PREPARE, kind, eventWall, eventJdn, eventJd));
            if (light.on && light.lead_min >= 0)
                list.add(new Alarm(eventJd - light.lead_min / 1440.0, TYPE_LIGHT, kind, eventWall, eventJdn, eventJd));
            if (at.on)
                list.add(new Alarm(eventJd + at.offset_sec / 86400.0, TYPE_AT, kind, eventWall, eventJdn, eventJd));
        }
        // Ascending order is relied on by markFired's early break and by the standby
        // deduplication, which compares only with the previous wake-up.
        Collections.sort(list, new Comparator<Alarm>() {
            public int compare(Alarm a, Alarm b) { return Double.compare(a.jd, b.jd); }
        });
        return list;
    }

    public static void reschedule(Context ctx) {
        Settings s = Settings.get(ctx);
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            // Cancel ALL slots, not just the current count, so slots left over
            // from a larger earlier schedule don't stay armed.
            for (int i = 0; i < SLOTS; i++) {
                am.cancel(broadcast(ctx, i, null));      // extras don't matter to cancel()
            }

            // the standby slots as well
            for (int i = 0; i < STANDBY_SLOTS; i++)
                am.cancel(standbyBroadcast(ctx, STANDBY_SLOT_BASE + i, null));

            // a snooze is stale as soon as the reminders are switched off
            if (!s.alarm_on) cancelSnooze(ctx);

            // Markers: points in time that are already in the past count as fired.
            double now = nowJd();
            List<Alarm> alarms = alarms(s, now);
            markFired(ctx, alarms, now);

            PendingIntent showIntent = PendingIntent.getActivity(ctx, SHOW_CODE,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int slot = 0;
            for (Alarm a : alarms) {
                // Past reminders get no slot, so the 32 slots go to the next upcoming reminders.
                // Anything beyond the 32nd is not armed until a later reschedule.
                if (a.jd < now) continue;
                if (slot >= SLOTS) break;
                // The request code is the slot: every slot holds exactly one
                // current alarm.
                Intent bi = alarmIntent(ctx);
                putAlarm(bi, a);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, slot, bi,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                long millis = epochMillis(a.jd);
                try {
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, showIntent), pi);
                } catch (Throwable t) {
                    // Fall back to an inexact window: a reminder delivered a
                    // little late beats a reminder left out.
                    Log.w(TAG, "the exact alarm was refused, the reminder is armed inexact: " + t);
                    // The 60 000 ms window lets the system deliver up to one minute after millis.
                    try { am.setWindow(AlarmManager.RTC_WAKEUP, millis, 60_000, pi); } catch (Throwable t2) {
                        Log.w(TAG, "the alarm could not be armed at all: " + t2);
                    }
                }
                slot++;
            }
            // Standby: a wake-up a few minutes before each selected reminder,
            // taken from the full plan.
            if (s.alarm_on && s.standby_on && s.standby_wake_before_min > 0) {
                int ss = 0;
                double lastWake = Double.NaN;
                for (Alarm a : alarms) {
                    if (!isStandbyTrigger(s, a.type)) continue;
                    double wake = a.jd - s.standby_wake_before_min / 1440.0;
                    // Wake-ups already due are skipped, even when the reminder itself lies in the
                    // future.
                    if (wake <= now) continue;
                    // one wake-up covers reminders whose wake-ups lie within 10 s
                    if (!Double.isNaN(lastWake)
                            && Math.abs(wake - lastWake) < 10.0 / 86400.0) continue;
                    if (ss >= STANDBY_SLOTS) break;
                    Alarm wa = new Alarm(wake, a.type, a.eventKind, a.eventWall, a.eventJdn, a.eventJd);
                    Intent bi = standbyIntent(ctx);
                    // The standby intent carries the wake time as jd, not the reminder time. The
                    // reminder's type and event fields are kept.
                    putAlarm(bi, wa);     // type/eventKind land here, too
                    PendingIntent pi = PendingIntent.getBroadcast(ctx,
                            STANDBY_SLOT_BASE + ss, bi,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    long millis = epochMillis(wake);
                    try {
                        am.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, showIntent), pi);
                    } catch (Throwable t) {
                        try {
                            am.setWindow(AlarmManager.RTC_WAKEUP, millis, 60_000, pi);
                        } catch (Throwable t2) {
                        }
                    }
                    lastWake = wake;
                    ss++;
                }
            }
        } catch (Throwable t) {
            // A reschedule that fails quietly is an invisible
            // missing alarm -- log it.
            Log.w(TAG, "rescheduling the reminders failed: " + t);
        }
    }

    public static void putAlarm(Intent i, Alarm a) {
        i.putExtra(EXTRA_JD, a.jd);
        i.putExtra(EXTRA_TYPE, a.type);
        i.putExtra(EXTRA_EVENT_KIND, a.eventKind);
        i.putExtra(EXTRA_EVENT_WALL, a.eventWall);
        i.putExtra(EXTRA_EVENT_JDN, a.eventJdn);
        i.putExtra(EXTRA_EVENT_JD, a.eventJd);
    }

    /** Reconstructs an alarm from intent extras; null if the marker is missing/invalid. */
    public static Alarm alarmOf(Intent i) {
        if (i == null) return null;
        double jd = i.getDoubleExtra(EXTRA_JD, Double.NaN);
        if (Double.isNaN(jd)) return null;
        int type = i.getIntExtra(EXTRA_TYPE, -1);
        // Only types 0..2 are accepted, so a missing extra (-1) or an unknown type yields null.
        if (type < 0 || type > TYPE_AT) return null;
        // An intent without an event time falls back to its own trigger time, matching the
        // five-argument constructor.
        double eventJd = i.getDoubleExtra(EXTRA_EVENT_JD, jd);
        return new Alarm(jd, type,
                i.getIntExtra(EXTRA_EVENT_KIND, 0),
                i.getDoubleExtra(EXTRA_EVENT_WALL, 0.0),
                i.getLongExtra(EXTRA_EVENT_JDN, 0),
                Double.isNaN(eventJd) ? jd : eventJd);
    }

    private static Intent alarmIntent(Context ctx) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction(AlarmReceiver.ACTION_ALARM);
        return i;
    }

    private static PendingIntent broadcast(Context ctx, int code, Alarm a) {
        Intent i = alarmIntent(ctx);
        if (a != null) putAlarm(i, a);
        return PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static double nowJd() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        double hours = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0
                + c.get(Calendar.SECOND) / 3600.0 + c.get(Calendar.MILLISECOND) / 3600000.0;
        // Calendar months are zero-based, while jdFromCivil takes months 1..12.
        return SunCore.jdFromCivil(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), hours);
    }

    /**
     * Local day number of an instant in the location time zone (incl. DST).
     */
    public static long localJdn(double eventJd, double utcOffset, int dstRule) {
        // Adding 0.5 moves the day boundary from noon, where Julian days start, to local midnight.
        // The floor then yields the civil day number of the location.
        double local = eventJd + SunCore.utcOffsetSeconds(utcOffset, dstRule, eventJd) / 86400.0 + 0.5;
        return (long) Math.floor(local);
    }

    /** Wall-clock seconds of an instant in the location time zone (incl. DST). */
    public static double wallSeconds(double eventJd, double utcOffset, int dstRule) {
        double local = eventJd + SunCore.utcOffsetSeconds(utcOffset, dstRule, eventJd) / 86400.0 + 0.5;
        // The fraction past local midnight, times 86400, is the wall-clock time. For example, a
        // fraction of 0.25 gives 21600 s, which is 06:00:00.
        double dayFrac = local - Math.floor(local);
        return dayFrac * 86400.0;
    }

    /** Wall-clock seconds to "HH:MM:SS". */
    public static String hms(double sec) {
        if (sec < 0) return "--:--:--";
        long s = Math.round(sec);
        // Clamping makes a value such as 86399.6 s show as 23:59:59 rather than 24:00:00.
        if (s >= 86400) s = 86399;
        long h = s / 3600, mi = (s / 60) % 60, se = s % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, mi, se);
    }

    /** Wall-clock seconds to "HH:MM". */
    public static String hm(double sec) {
        if (sec < 0) return "--:--";
        long s = Math.round(sec);
        if (s >= 86400) s = 86399;
        long h = s / 3600, mi = (s / 60) % 60;
        return String.format(Locale.US, "%02d:%02d", h, mi);
    }

    public static long epochMillis(double jd) {
        // 2440587.5 is the Julian Date of the Unix epoch, 1970-01-01 00:00 UTC. So jd 2440588.5
        // gives 86 400 000 ms.
        return Math.round((jd - 2440587.5) * 86400000.0);
    }

    // Markers of reminders that have already fired, stored in the preferences
    // as a comma-separated list of alarm keys.

    /** Writes markers for the reminders already in the past. */
    private static void markFired(Context ctx, List<Alarm> alarms, double now) {
        Set<Long> fired = readFired(ctx);
        boolean add = false;
        for (Alarm a : alarms) {
            // This early break is correct only because alarms() returns the list sorted by jd.
            // With an unsorted list, past reminders after the first future one would never be
            // marked.
            if (a.jd >= now) break;   // sorted ascending
            if (fired.add(a.key())) add = true;
        }
        // Prune even if no new markers were added,
        // an obsolete backlog would eat up storage space.
        if (add || pruneFired(fired, now)) writeFired(ctx, fired);
    }

    static Set<Long> readFired(Context ctx) {
        Set<Long> out = new HashSet<>();
        String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_FIRED, null);
        if (s == null || s.isEmpty()) return out;
        for (String p : s.split(",")) {
            if (!p.isEmpty()) {
                try {
                    // Malformed entries are skipped, so one bad token does not discard the other
                    // markers.
                    out.add(Long.parseLong(p));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    static void writeFired(Context ctx, Set<Long> fired) {
        StringBuilder sb = new StringBuilder();
        for (long k : fired) {
            if (sb.length() > 0) sb.append(',');
            sb.append(k);
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_FIRED, sb.toString()).apply();
    }

    /**
     * Removes markers older than {@link #FIRED_WINDOW_DAYS} days.
     * true if something has been removed.
     */
    static boolean pruneFired(Set<Long> fired, double now) {
        // FIRED_WINDOW_DAYS of 8.0 gives 691 200 seconds subtracted from now. A key is the
        // marker's seconds times four plus its type, so its seconds are key >> 2.
        long cutoff = Math.round(now * 86400.0) - (long) (FIRED_WINDOW_DAYS * 86400.0);
        boolean removed = false;
        for (Iterator<Long> it = fired.iterator(); it.hasNext(); ) {
            if ((it.next() >> 2) < cutoff) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    static void noteSnooze(Context ctx, int code) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_SNOOZE, code).apply();
    }

    /**
     * Cancels the noted snooze, if any, and forgets it.
     */
    static void cancelSnooze(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int code = prefs.getInt(KEY_SNOOZE, 0);
        // The key is removed before cancelling, so the snooze is forgotten even if the cancel
        // throws. The default of 0, or any code <= 0, means no snooze was noted.
        prefs.edit().remove(KEY_SNOOZE).apply();
        if (code <= 0) return;
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(broadcast(ctx, code, null));
        } catch (Throwable t) {
            Log.w(TAG, "cancelling the snooze failed: " + t);
        }
    }
}
