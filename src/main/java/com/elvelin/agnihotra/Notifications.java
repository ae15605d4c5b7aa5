package com.elvelin.agnihotra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The reminder and standby notifications, each opening its screen through a full-screen intent. */
public final class Notifications {

    private Notifications() {}

    private static final String CHANNEL = "agnihotra_reminders";
    private static final int ID_REMINDER = 1;
    private static final int ID_STANDBY = 2;

    private static NotificationManager manager(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before the first notification; creating it again changes nothing.
        NotificationChannel ch = new NotificationChannel(CHANNEL, c.getString(R.string.reminder),
                NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(ch);
        return nm;
    }

    private static Notification.Builder builder(Context c, String title, String text, PendingIntent pi) {
        return new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif_agni)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);
    }

    /** Posts the reminder whose content and full-screen intent open ReminderActivity. */
    public static void showReminder(Context c, ReminderScheduler.Alarm a) {
        Intent open = new Intent(c, ReminderActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ReminderScheduler.putAlarm(open, a);
        PendingIntent pi = PendingIntent.getActivity(c, ID_REMINDER, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = c.getString(a.type == ReminderScheduler.TYPE_AT
                ? R.string.rem_title_at : R.string.rem_title_before);
        String time = ReminderScheduler.hm(a.eventWall);
        String text = a.eventKind == 0 ? c.getString(R.string.rem_sunrise_at, time)
                : c.getString(R.string.rem_sunset_at, time);
        manager(c).notify(ID_REMINDER, builder(c, title, text, pi).build());
    }

    /** The intent that opens StandbyActivity from an alarm. */
    public static Intent standbyIntent(Context c, ReminderScheduler.Alarm a, boolean ringing) {
        Intent i = new Intent(c, StandbyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ReminderScheduler.putAlarm(i, a);
        i.putExtra(StandbyActivity.EXTRA_FROM_WAKE, true);
        i.putExtra(StandbyActivity.EXTRA_RINGING, ringing);
        i.putExtra(StandbyActivity.EXTRA_TARGET_EVENT_JD, a.eventJd);
        return i;
    }

    /** Posts the standby notification whose full-screen intent opens the standby screen. */
    public static void showStandbyWake(Context c, ReminderScheduler.Alarm a, boolean ringing) {
        PendingIntent pi = PendingIntent.getActivity(c, ID_STANDBY, standbyIntent(c, a, ringing),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String time = ReminderScheduler.hm(a.eventWall);
        String text = a.eventKind == 0 ? c.getString(R.string.rem_sunrise_at, time)
                : c.getString(R.string.rem_sunset_at, time);
        manager(c).notify(ID_STANDBY, builder(c, c.getString(R.string.standby_title), text, pi).build());
    }

    public static void cancelStandby(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID_STANDBY);
    }
}
