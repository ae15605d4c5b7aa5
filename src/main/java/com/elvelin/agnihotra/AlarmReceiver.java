/*
 * Handles three broadcast actions from the reminder alarms. A snooze re-arms the same event five
 * minutes ahead under request code 100, and a standby wake briefly holds a wake lock and brings up
 * the standby screen. Anything else is a due reminder: it is checked against the stored fired-set
 * and the grace window, then played, announced and followed by ReminderScheduler.reschedule on a
 * worker thread while goAsync keeps the broadcast alive. Every path catches Throwable, so a
 * failure is logged instead of ending the receiver.
 */
package com.elvelin.agnihotra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Set;

/** Empfängt die Erinnerungs-, Schlummer- und Standby-Wecker. */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AgnihotraAlarm";

	public static final String ACTION_ALARM = "com.elvelin.agnihotra.ALARM";
	public static final String ACTION_SNOOZE = "com.elvelin.agnihotra.SNOOZE";
	public static final String ACTION_STANDBY_WAKE = "com.elvelin.agnihotra.STANDBY_WAKE";
	public static final int SNOOZE_MINUTES = 5;
	/** Ein Alarm gilt zwei Minuten (in Julianischen Tagen): danach wird er nicht mehr gespielt. */
	private static final double GRACE_JD = 2.0 / 1440.0;
	private static final int SHOW_CODE = 9001;

	@Override public void onReceive(Context c, Intent intent) {
		if (ACTION_SNOOZE.equals(intent.getAction())) {
			snooze(c, intent);
			return;
		}
		if (ACTION_STANDBY_WAKE.equals(intent.getAction())) {
			handleStandbyWake(c, intent);
			return;
		}
		// Lesen, planen und das Signal geben laufen nicht auf dem Hauptthread.
		handleAlarm(c, intent, goAsync());
	}

	/**
	 * This method owns pr: every path calls pr.finish exactly once, either in the worker thread's
	 * finally or at the end of this method.
	 */
	private void handleAlarm(final Context c, Intent intent, final PendingResult pr) {
		try {
			final ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(intent);
			if (a != null) {
				boolean alreadyFired = false;
				// Snoozed repeats bypass the fired-set, so recording and deduplication apply only
				// to first rings.
				boolean isSnooze = intent.getIntExtra(ReminderScheduler.EXTRA_SNOOZE, 0) != 0;
				if (!isSnooze) {
					// Dasselbe Ereignis wird nie zweimal gemeldet.
					Set<Long> fired = ReminderScheduler.readFired(c);
					alreadyFired = fired.contains(a.key());
					if (!alreadyFired) {
						fired.add(a.key());
						ReminderScheduler.pruneFired(fired, ReminderScheduler.nowJd());
						ReminderScheduler.writeFired(c, fired);
					}
				}
				// Ein abgelaufener Alarm wird nie nachgespielt.
				if (!alreadyFired && ReminderScheduler.nowJd() - a.jd < GRACE_JD) {
					final Settings s = Settings.get(c);
					new Thread(new Runnable() { public void run() {
						try {
							play(c, s, a);
							// Standby takes priority over the popup. A standby screen that is
							// already open gets the notification even when the standby setting is
							// off or this type is not a trigger.
							if ((s.standby_on && ReminderScheduler.isStandbyTrigger(s, a.type))
									|| StandbyActivity.isActive()) {
								// Post the standby notification and start StandbyActivity.
								Notifications.showStandbyWake(c, a, true);
								try { c.startActivity(Notifications.standbyIntent(c, a, true)); }
								catch (Throwable ignored) {}
							} else if (s.show_popup) {
								Notifications.showReminder(c, a);
							}
							// Rescheduling comes after the notification, so the next alarm is
							// armed once this one is handled. An exception above skips it, though
							// the broadcast is still finished.
							ReminderScheduler.reschedule(c);
						} catch (Throwable ignored) {}
						finally { pr.finish(); }
					} }).start();
					return; // pr.finish() ist dem Thread übertragen
				}
			}
			// This line is reached for a missing, duplicate or stale alarm: nothing plays, but the
			// next alarm is still armed.
			ReminderScheduler.reschedule(c);
		} catch (Throwable t) {
			// Der Empfänger wird vom Wecker gestartet: Er darf nie sterben.
			android.util.Log.w(TAG, "handling the reminder failed: " + t);
		}
		pr.finish();
	}

	/** Das Signal: der Klang für "zur Zeit" oder "vorher", bei Fehlschlag der eingebaute Klang. */
	private static void play(Context c, Settings s, ReminderScheduler.Alarm a) {
		try {
			// Type 2 uses the "at" sound and every other type the "before" sound. A false return
			// triggers one retry with sound 0 and no custom file.
			if (!SoundPlayer.play(c,
					(a.type == ReminderScheduler.TYPE_AT) ? s.sound_at : s.sound_before,
					s.custom_wav, s.volume))
				SoundPlayer.play(c, 0, "", s.volume); // fall back to the built-in sound
		} catch (Throwable t) {
			android.util.Log.w(TAG, "the reminder sound failed: " + t);
		}
	}

	/** +5 Minuten: derselbe Alarm wird als Schlummer-Wecker neu gestellt. */
	private static void snooze(Context c, Intent intent) {
		try {
			ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(intent);
			if (a == null) return;
			AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
			// Cancelling the slot-100 broadcast first leaves at most one snooze pending.
			// PendingIntent matching ignores extras, so the empty intent from snoozePi matches any
			// earlier snooze.
			am.cancel(snoozePi(c, ReminderScheduler.SNOOZE_CODE, null));
			// Five minutes is 5 / 1440.0 of a day, about 0.00347 in Julian days.
			double fire = ReminderScheduler.nowJd() + SNOOZE_MINUTES / 1440.0;
			// Same event, only the fire time moves.
			ReminderScheduler.Alarm snooze = new ReminderScheduler.Alarm(
					fire, a.type, a.eventKind, a.eventWall, a.eventJdn, a.eventJd);
			Intent i = new Intent(c, AlarmReceiver.class);
			i.setAction(ACTION_ALARM);
			ReminderScheduler.putAlarm(i, snooze);
			i.putExtra(ReminderScheduler.EXTRA_SNOOZE, 1);
			PendingIntent pi = PendingIntent.getBroadcast(c,
					ReminderScheduler.SNOOZE_CODE, i,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			Intent show = new Intent(c, MainActivity.class);
			show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent showPi = PendingIntent.getActivity(c, SHOW_CODE, show,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(
						ReminderScheduler.epochMillis(fire), showPi), pi);
			} catch (Throwable t) {
				// The exact alarm was refused: arm it inexact within a minute.
				android.util.Log.w(TAG, "the exact snooze was refused, it is " +
						"armed inexact: " + t);
				am.setWindow(AlarmManager.RTC_WAKEUP, ReminderScheduler.epochMillis(fire),
						60000L, pi);
			}
			ReminderScheduler.noteSnooze(c, ReminderScheduler.SNOOZE_CODE);
		} catch (Throwable t) {
			// Der Empfänger wird vom Wecker gestartet: Er darf nie sterben.
			android.util.Log.w(TAG, "snoozing the reminder failed: " + t);
		}
	}

	private static PendingIntent snoozePi(Context c, int slot, ReminderScheduler.Alarm a) {
		Intent i = new Intent(c, AlarmReceiver.class);
		i.setAction(ACTION_ALARM);
		if (a != null) ReminderScheduler.putAlarm(i, a);
		return PendingIntent.getBroadcast(c, slot, i,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Wakes the device briefly, posts the standby notification and starts
	 * StandbyActivity. A stale wake or a switched-off alarm or standby setting
	 * does nothing before any wake lock is acquired.
	 */
	private void handleStandbyWake(Context c, Intent intent) {
		PowerManager.WakeLock wl = null;
		try {
			Settings s = Settings.get(c);
			ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(intent);
			if (!s.alarm_on || !s.standby_on || a == null) return;
			if (ReminderScheduler.nowJd() - a.jd >= GRACE_JD) return;
			PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Agnihotra:StandbyWake");
				// acquire(5000) caps the hold at five seconds, and the finally releases it sooner,
				// once the notification and start attempt are done.
				wl.acquire(5000);
			}
			Notifications.showStandbyWake(c, a, false);
			// A refused start leaves the notification in place.
			try { c.startActivity(Notifications.standbyIntent(c, a, false)); }
			catch (Throwable ignored) {}
		} catch (Throwable t) {
			android.util.Log.w(TAG, "handling standby wake failed: " + t);
		} finally {
			if (wl != null && wl.isHeld()) {
				try { wl.release(); } catch (Throwable ignored) {}
			}
		}
	}
}
