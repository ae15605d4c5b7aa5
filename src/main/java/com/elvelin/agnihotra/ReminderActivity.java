/*
 * Shows a full-screen reminder card for one alarm read from the launching Intent, over the lock
 * screen on API 27 and above, with the event's sunrise or sunset time, its date and the minutes
 * left. onCreate and onNewIntent both decode a ReminderScheduler.Alarm into the alarm field, then
 * build the whole view tree in code through buildCard. Snooze forwards the alarm to AlarmReceiver
 * as a broadcast and closes; dismiss only closes.
 */
package com.elvelin.agnihotra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 提醒全屏界面：叠在锁屏之上显示即将到来的日出/日落事件与剩余分钟数，
 * 可选择稍后 5 分钟再提醒或直接关闭。
 */
public class ReminderActivity extends Activity {
    /**
     * The alarm the card currently shows; buildCard and the snooze button read it, and onNewIntent
     * may replace it.
     */
    private ReminderScheduler.Alarm alarm;

    @Override protected void attachBaseContext(Context base) {
        // Applies the saved language before resources load, so the card's strings follow it.
        super.attachBaseContext(Lang.apply(base, Settings.get(base).lang));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // 锁屏/亮屏：让 Activity 不用先解锁就能显示，在 super.onCreate 之前打开。
        // 需要 API 27（O_MR1）及以上。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        super.onCreate(savedInstanceState);

        ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(getIntent());
        // Without a decodable alarm there is nothing to show, so the activity closes before
        // setting any content.
        if (a == null) { finish(); return; }
        alarm = a;

        // A translucent window format lets the semi-transparent background show what lies behind
        // the activity.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // 半透明暗色背景
        getWindow().setBackgroundDrawable(new ColorDrawable(0xAA13111B));

        setContentView(buildCard());
    }

    /** 新 Intent 进来时 getIntent 仍是旧的，需在这里换成新的提醒并重建卡片 */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(intent);
        // An intent without an alarm leaves the current card as it is.
        if (a != null) { alarm = a; setContentView(buildCard()); }
    }

    private View buildCard() {
        // 按屏幕密度把 dp 换算成像素
        int d = Math.round(getResources().getDisplayMetrics().density);
        int pad = 20 * d;

        FrameLayout root = new FrameLayout(this);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getResources().getColor(R.color.card));
        bg.setCornerRadius(14 * d);
        bg.setStroke(d, getResources().getColor(R.color.border));
        card.setBackgroundDrawable(bg);
        card.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        cp.leftMargin = cp.rightMargin = 24 * d;
        // The card is centered in the full-screen frame with 24 dp side margins, so the dimmed
        // background shows around it.
        root.addView(card, cp);

        // 顶部：emblem + type label
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        ImageView emb = new ImageView(this);
        emb.setImageResource(R.drawable.img_agnihotra_emblem);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(36 * d, 36 * d);
        ep.gravity = Gravity.CENTER_VERTICAL;
        top.addView(emb, ep);

        TextView tag = new TextView(this);
        // PREPARE and LIGHT have their own labels; any other type falls through to the generic
        // "at" label.
        String tagRaw = (alarm.type == ReminderScheduler.TYPE_PREPARE) ? getString(R.string.reminder_prep)
                : (alarm.type == ReminderScheduler.TYPE_LIGHT) ? getString(R.string.reminder_light)
                : getString(R.string.reminder_at);
        tag.setText(tagRaw.toUpperCase(Locale.ROOT));
        tag.setTextColor(getResources().getColor(R.color.text3));
        tag.setTextSize(11);
        tag.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.CENTER_VERTICAL; tp.leftMargin = 12 * d;
        top.addView(tag, tp);
        card.addView(top);

        // 主体：日出/日落 + 时间
        TextView main = new TextView(this);
        String timeStr = ReminderScheduler.hm(alarm.eventWall);
        // eventKind 0 means sunrise; every other value is shown as sunset.
        String mainLbl = (alarm.eventKind == 0)
                ? getString(R.string.rem_sunrise_at, timeStr)
                : getString(R.string.rem_sunset_at, timeStr);
        main.setText(mainLbl);
        main.setTextColor(getResources().getColor(R.color.text));
        main.setTextSize(22);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mp.topMargin = 14 * d; card.addView(main, mp);

        // 距离
        long minutesUntil = Math.round((alarm.eventJd - ReminderScheduler.nowJd()) * 1440.0);
        String distStr = (minutesUntil > 0)
                ? getString(R.string.rem_in_minutes, String.valueOf(minutesUntil))
                : getString(R.string.rem_now);
        TextView sub = new TextView(this);
        sub.setText(eventDate() + " · " + distStr);
        sub.setTextColor(getResources().getColor(R.color.text2));
        sub.setTextSize(13);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = 2 * d; card.addView(sub, sp);

        // 按钮
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brp.topMargin = 18 * d; card.addView(btnRow, brp);

        Button snooze = new Button(this);
        snooze.setText(R.string.snooze5);
        snooze.setBackgroundResource(R.color.input);
        snooze.setTextColor(getResources().getColor(R.color.text2));
        snooze.setAllCaps(false);
        snooze.setMinWidth(0); snooze.setMinHeight(0); snooze.setPadding(0,0,0,0);
        snooze.setOnClickListener(new View.OnClickListener() {
            // Snooze broadcasts before finishing, while the dismiss button below only finishes and
            // sends nothing.
            @Override public void onClick(View v) { sendSnooze(alarm); finish(); }
        });
        Button ok = new Button(this);
        ok.setText(R.string.dismiss);
        ok.setBackgroundResource(R.color.accent);
        ok.setTextColor(getResources().getColor(R.color.on_accent));
        ok.setAllCaps(false);
        ok.setMinWidth(0); ok.setMinHeight(0); ok.setPadding(0,0,0,0);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        // Zero width with weight 1 on both buttons splits the row evenly, each 44 dp tall.
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(0, 44 * d, 1);
        btnRow.addView(snooze, sbp);
        LinearLayout.LayoutParams okp = new LinearLayout.LayoutParams(0, 44 * d, 1);
        okp.leftMargin = 10 * d; btnRow.addView(ok, okp);
        return root;
    }

    private String eventDate() {
        // The date line uses only the day and month of the event's JDN, not its year.
        int[] ymd = Dates.ymdFromJdn(alarm.eventJdn);
        return Dates.dayMonth(this, ymd[1], ymd[2]);
    }

    /** 经广播把"5 分钟后再提醒"交给 AlarmReceiver 处理 */
    private void sendSnooze(ReminderScheduler.Alarm a) {
        // Any failure while building or sending the broadcast is swallowed, so the snooze button
        // still finishes the activity.
        try {
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.setAction(AlarmReceiver.ACTION_SNOOZE);
            ReminderScheduler.putAlarm(intent, a);
            sendBroadcast(intent);
        } catch (Throwable ignore) {}
    }
}
