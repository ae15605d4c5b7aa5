package com.elvelin.agnihotra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Standby / screensaver Activity (full-screen).
 *
 * - Opened normally: shows the countdown, clock, moon and battery until closed.
 * - From a reminder alarm: intent has standby_from_wake=true, standby_ringing=true — shows the
 *   alarm bar with "Snooze" and "Turn off". The screen is kept on until the event time + auto-sleep N min.
 *
 * Settings (brightness/background/auto-sleep/pixel shift) are read from Settings;
 * preview extras in the intent override them.
 */
public class StandbyActivity extends Activity {
    public static final String EXTRA_FROM_WAKE = "standby_from_wake";
    public static final String EXTRA_RINGING = "standby_ringing";
    public static final String EXTRA_TARGET_EVENT_JD = "standby_target_event_jd";
    // Preview extras (override saved settings).
    public static final String EXTRA_PREVIEW_BG = "standby_preview_bg";
    public static final String EXTRA_PREVIEW_BRIGHTNESS = "standby_preview_brightness";
    public static final String EXTRA_PREVIEW_SHIFT = "standby_preview_shift";
    public static final String EXTRA_PREVIEW_ALWAYS_ON = "standby_preview_always_on";
    public static final String EXTRA_PREVIEW_STAY_AFTER = "standby_preview_stay_after";

    /**
     * Stays true while paused; it is cleared only in onDestroy. The flag is static, so it covers
     * any instance in the process.
     */
    private static volatile boolean active;
    public static boolean isActive() { return active; }

    private boolean fromWake = false;
    private boolean ringing = false;
    private double targetEventJd = Double.NaN;
    private int bgMode, brightnessPct, stayAfterMin;
    private boolean pixelShift, alwaysOn;
    private Settings set;
    private ReminderScheduler.Alarm currentAlarm = null;
    private int layoutMode = 0;
    private TextView layoutBadge;
    private double cachedPrevEventJd = Double.NaN;

    private View rootView;
    private ImageView bgImage;
    private LinearLayout shiftContainer;
    private ImageView emblemView;
    private CountdownProgressView progressView;
    private LinearLayout clockBlock;
    private View dividerView;
    private LinearLayout infoBlock;
    private TextView textEventLabel, textCountdown;
    private TextView textClock, textPlaceDate;
    private LinearLayout moonRow;
    private MoonView moonView;
    private TextView textMoon, textReminderInfo;
    private BatteryView batteryView;
    private LinearLayout alarmBar;
    private Button btnSnooze, btnSilence, btnClose;
    private double cachedNextEventJd = Double.NaN, cachedEventsUntilJd = Double.NaN;
    private int cachedNextKind = 0;
    private long cachedMoonJdn = Long.MIN_VALUE;

    // Pixel shift: moves the content along a small orbit each minute (anti-burn-in).
    private static final int[][] SHIFT_ORBIT = {{0,0},{4,-3},{7,0},{4,4},{0,6},{-4,4},{-7,0},{-4,-3}};
    private int shiftStep = 0;
    private long lastShiftMinute = -1;

    // Moon phase names, indexed by the phase index from SunCore.moonPhase.
    private static final int[] PHASE_RES = {
            R.string.pdf_phase_new, R.string.pdf_phase_waxing_crescent, R.string.pdf_phase_first_quarter,
            R.string.pdf_phase_waxing_gibbous, R.string.pdf_phase_full, R.string.pdf_phase_waning_gibbous,
            R.string.pdf_phase_last_quarter, R.string.pdf_phase_waning_crescent };

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        // Reposts itself every second on the main looper until the callbacks are removed.
        @Override public void run() { updateDisplay(); ui.postDelayed(this, 1000); } };
    // Hides the layout-mode badge after a short delay.
    private final Runnable hideBadge = new Runnable() {
        @Override public void run() { if (layoutBadge != null) layoutBadge.setVisibility(View.GONE); } };
    private BroadcastReceiver batteryReceiver;

    @Override protected void attachBaseContext(Context base) {
        // The chosen language is applied to the base context so every getString here uses it.
        super.attachBaseContext(Lang.apply(base, Settings.get(base).lang)); }

    @Override protected void onCreate(Bundle b) {
        // Set before super.onCreate, so isActive() is already true during creation. onResume sets
        // it again.
        active = true;
        // API 27+: show above the keyguard and light up the screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Keep the screen on, show when locked and turn the screen on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(b);
        setContentView(R.layout.standby);
        // Pad the root for system bars / cutouts.
        Layout.applyInsets(findViewById(R.id.standbyRoot), 0);

        rootView = findViewById(R.id.standbyRoot);
        bgImage = findViewById(R.id.standbyBgImage);
        shiftContainer = findViewById(R.id.standbyShiftContainer);
        emblemView = findViewById(R.id.standbyEmblem);
        progressView = findViewById(R.id.standbyProgress);
        clockBlock = findViewById(R.id.standbyClockBlock);
        dividerView = findViewById(R.id.standbyDivider);
        infoBlock = findViewById(R.id.standbyInfoBlock);
        layoutBadge = findViewById(R.id.standbyLayoutBadge);
        textEventLabel = findViewById(R.id.standbyEventLabel);
        textCountdown = findViewById(R.id.standbyCountdown);
        textClock = findViewById(R.id.standbyClock);
        textPlaceDate = findViewById(R.id.standbyPlaceDate);
        moonRow = findViewById(R.id.standbyMoonRow);
        moonView = findViewById(R.id.standbyMoon);
        textMoon = findViewById(R.id.standbyMoonText);
        textReminderInfo = findViewById(R.id.standbyReminderInfo);
        batteryView = findViewById(R.id.standbyBattery);
        alarmBar = findViewById(R.id.standbyAlarmBar);
        btnSnooze = findViewById(R.id.btnStandbySnooze);
        btnSilence = findViewById(R.id.btnStandbySilence);
        btnClose = findViewById(R.id.btnStandbyClose);

        // Must run before applyAppearance and the click handlers, which read set, bgMode and the
        // other fields it fills.
        readIntent(getIntent());
        applyAppearance();
        applyLayoutOrder(layoutMode);

        // Tap on the center screensaver block → switch layout mode; a short badge shows
        // which one is currently shown (1/3, 2/3, 3/3), then hides after ~1.5 s.
        shiftContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles 0 → 1 → 2 → 0. The badge shows the mode plus 1.
                layoutMode = (layoutMode + 1) % 3;
                applyLayoutOrder(layoutMode);
                // Save the selected mode immediately — it will be restored on the next screensaver launch.
                set.standby_layout = layoutMode;
                Settings.save(StandbyActivity.this, set);
                if (layoutBadge != null) {
                    layoutBadge.setText((layoutMode + 1) + " / 3");
                    layoutBadge.setVisibility(View.VISIBLE);
                    // Restarts the 1.5 s hide delay on each tap, so fast taps keep the badge
                    // visible.
                    ui.removeCallbacks(hideBadge);
                    ui.postDelayed(hideBadge, 1500);
                }
            }
        });

        btnSnooze.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SoundPlayer.stop();
                Notifications.cancelStandby(StandbyActivity.this);
                // A snooze broadcast is sent only when an alarm came with an intent. Otherwise
                // this just silences.
                if (currentAlarm != null) {
                    Intent sn = new Intent(StandbyActivity.this, AlarmReceiver.class);
                    sn.setAction(AlarmReceiver.ACTION_SNOOZE);
                    ReminderScheduler.putAlarm(sn, currentAlarm);
                    sendBroadcast(sn);
                }
                ringing = false;
                // The bar reappears on the next tick if SoundPlayer still reports playing.
                alarmBar.setVisibility(View.GONE);
            }
        });
        btnSilence.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SoundPlayer.stop();
                Notifications.cancelStandby(StandbyActivity.this);
                ringing = false;
                alarmBar.setVisibility(View.GONE);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { leaveToApp(); }
        });

        registerBattery();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent.
        setIntent(intent);
        // A new intent without an alarm keeps the earlier currentAlarm and target. fromWake and
        // ringing are always overwritten.
        readIntent(intent);
        applyAppearance();
        applyLayoutOrder(layoutMode);
        updateDisplay();
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        applyImmersive();
        // Removing first prevents two self-reposting tick chains, which would double the update
        // rate.
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    @Override protected void onPause() {
        // Stops the per-second updates while the screen is not in the foreground.
        ui.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onDestroy() {
        ui.removeCallbacks(tick);
        ui.removeCallbacks(hideBadge);
        // Unregistering is attempted once, and any failure is ignored.
        if (batteryReceiver != null) { try { unregisterReceiver(batteryReceiver); } catch (Throwable t) {} batteryReceiver = null; }
        active = false;
        super.onDestroy();
    }

    // Back closes the screensaver; if it was opened from an alarm, the main app is brought up.
    @Override public void onBackPressed() { leaveToApp(); }

    // ---------- параметры ----------

    private void readIntent(Intent intent) {
        set = Settings.get(this);
        if (intent == null) intent = new Intent();
        fromWake = intent.getBooleanExtra(EXTRA_FROM_WAKE, false);
        ringing = intent.getBooleanExtra(EXTRA_RINGING, false);
        ReminderScheduler.Alarm a = ReminderScheduler.alarmOf(intent);
        if (a != null) {
            currentAlarm = a;
            // An alarm's event time is taken only if it is positive and not NaN. An explicit
            // target extra below overrides it.
            if (!Double.isNaN(a.eventJd) && a.eventJd > 0) targetEventJd = a.eventJd;
        }
        double tgt = intent.getDoubleExtra(EXTRA_TARGET_EVENT_JD, Double.NaN);
        if (!Double.isNaN(tgt) && tgt > 0) targetEventJd = tgt;
        // Appearance: preview extras take precedence over saved settings.
        bgMode = intent.getIntExtra(EXTRA_PREVIEW_BG, set.standby_bg);
        brightnessPct = intent.getIntExtra(EXTRA_PREVIEW_BRIGHTNESS, set.standby_brightness);
        pixelShift = intent.getBooleanExtra(EXTRA_PREVIEW_SHIFT, set.standby_pixel_shift);
        alwaysOn = intent.getBooleanExtra(EXTRA_PREVIEW_ALWAYS_ON, set.standby_always_on);
        stayAfterMin = intent.getIntExtra(EXTRA_PREVIEW_STAY_AFTER, set.standby_stay_after_min);
        // Screensaver layout mode: persists across screensaver launches (remembered mode).
        layoutMode = Math.max(0, Math.min(2, set.standby_layout));
    }

    /** Orders the screensaver blocks by mode: 0 — emblem and progress first, 1 — clock first, 2 — battery first.
      *  This only changes the child order and margins in the container. */
    private void applyLayoutOrder(int mode) {
        // Guards calls made before the container is found.
        if (shiftContainer == null) return;
        // Fixed side and bottom padding; the top padding is smaller in mode 0 than in the other modes.
        final int padH = dp(20);
        final int padBottom = dp(14);
        final int padTop = dp(mode == 0 ? 12 : 48);
        shiftContainer.setPadding(padH, padTop, padH, padBottom);
        // Every child is detached first, because addView fails for a view that still has a parent.
        // This also means all listed views must be direct children of this container.
        shiftContainer.removeAllViews();
        if (mode == 1) {
            // Mode 2: clock on top, then progress, divider and info, emblem and battery at the bottom.
            setMargins(clockBlock, 4, 6);
            setMargins(progressView, 6, 10);
            setMargins(dividerView, 8, 0);
            setMargins(emblemView, 8, 10);
            setMargins(batteryView, 4, 0);
            shiftContainer.addView(clockBlock);
            shiftContainer.addView(progressView);
            shiftContainer.addView(dividerView);
            shiftContainer.addView(infoBlock);
            shiftContainer.addView(emblemView);
            shiftContainer.addView(batteryView);
        } else if (mode == 2) {
            // Mode 3: battery row at the top, then info, divider, emblem and progress,
            // and the clock at the bottom.
            setMargins(batteryView, 0, 8);
            setMargins(dividerView, 8, 0);
            setMargins(emblemView, 12, 6);
            setMargins(progressView, 6, 8);
            setMargins(clockBlock, 4, 4);
            shiftContainer.addView(batteryView);
            shiftContainer.addView(infoBlock);
            shiftContainer.addView(dividerView);
            shiftContainer.addView(emblemView);
            shiftContainer.addView(progressView);
            shiftContainer.addView(clockBlock);
        } else {
            setMargins(emblemView, 12, 0);
            setMargins(progressView, 14, 10);
            setMargins(clockBlock, 0, 0);
            setMargins(dividerView, 10, 0);
            setMargins(batteryView, 6, 0);
            shiftContainer.addView(emblemView);
            shiftContainer.addView(progressView);
            shiftContainer.addView(clockBlock);
            shiftContainer.addView(dividerView);
            shiftContainer.addView(infoBlock);
            shiftContainer.addView(batteryView);
        }
    }

    private void setMargins(View v, int topDp, int bottomDp) {
        if (v == null) return;
        // The cast requires LinearLayout params, which holds while these views sit in the
        // LinearLayout container. infoBlock never gets margins set here and keeps its inflated
        // ones.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.topMargin = dp(topDp); lp.bottomMargin = dp(bottomDp);
        v.setLayoutParams(lp);
    }

    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private void applyAppearance() {
        if (bgMode == Settings.STANDBY_BG_INDIGO) {
            rootView.setBackgroundColor(0xFF13111B);
            if (bgImage != null) bgImage.setVisibility(View.VISIBLE);
        } else {
            rootView.setBackgroundColor(0xFF000000);
            if (bgImage != null) bgImage.setVisibility(View.GONE);
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (brightnessPct > 0) {
            // Percent maps to window brightness with a floor of 0.03 and a cap of 1. For example,
            // 2 gives 0.03, 50 gives 0.5, and 150 gives 1. A value of 0 or below follows the
            // system.
            lp.screenBrightness = Math.max(0.03f, Math.min(1f, brightnessPct / 100f));
        } else {
            lp.screenBrightness = -1f; // follow system brightness
        }
        getWindow().setAttributes(lp);
        // Clears any offset left by an earlier shift, for example when a preview intent turns
        // pixel shift off.
        if (!pixelShift) { shiftContainer.setTranslationX(0); shiftContainer.setTranslationY(0); }
        // Text size setting: for Large and above, enlarge the clock and countdown, capped.
        if (set != null && set.text_size >= Settings.TEXT_SIZE_LARGE) {
            float sc = Settings.fontScaleOf(set.text_size);
            // Sizes are capped. For example, with scale 1.3 the countdown is min(80.6, 70) = 70
            // and the clock is min(44.2, 42) = 42.
            textCountdown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(62f * sc, 70f));
            textClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(34f * sc, 42f));
        }
        // Allow texts to wrap to multiple lines.
        if (textPlaceDate != null) textPlaceDate.setSingleLine(false);
        if (textReminderInfo != null) textReminderInfo.setSingleLine(false);
    }

    private void applyImmersive() {
        View dv = getWindow().getDecorView();
        dv.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void registerBattery() {
        batteryReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { updateBatteryFromIntent(intent); }
        };
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // API 33+: register the dynamic receiver as not exported.
        Intent sticky = Build.VERSION.SDK_INT >= 33
                ? registerReceiver(batteryReceiver, f, Context.RECEIVER_NOT_EXPORTED)
                : registerReceiver(batteryReceiver, f);
        // ACTION_BATTERY_CHANGED is sticky, so registration returns the last state and the battery
        // shows at once.
        if (sticky != null) updateBatteryFromIntent(sticky);
    }

    private void updateBatteryFromIntent(Intent i) {
        if (i == null) return;
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // An unknown level or scale shows as 100%. For example, level 45 with scale 50 gives 90%.
        int pct = (level < 0 || scale <= 0) ? 100 : Math.round(level * 100f / scale);
        // A full battery is drawn as charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        batteryView.setBattery(pct, charging);
    }

    // ---------- цикл обновления ----------

    private void updateDisplay() {
        final double nowJd = ReminderScheduler.nowJd();
        int nextKindProg = cachedNextKind;
        double leftSecProg = 0.0;
        // Default progress span of 12 h (43200 s), used when no previous event is known.
        double totalSecProg = 12 * 3600.0;
        String nextHmsProg;

        // Is this staying post-event (alarm + auto-sleep running, target reached)?
        boolean postEvent = fromWake && !alwaysOn && !Double.isNaN(targetEventJd)
                && nowJd >= targetEventJd;
        if (postEvent) {
            // Julian days are converted to seconds. For example, stayAfterMin 5 gives 300 s of
            // "+hh:mm:ss" after the target; with 0 the screen finishes on the first tick past the
            // target.
            double elapsedAfterSec = (nowJd - targetEventJd) * 86400.0;
            if (elapsedAfterSec < stayAfterMin * 60.0) {
                // Still show "elapsed" from the moment zero, until auto-sleep.
                textEventLabel.setText(getString(R.string.standby_agnihotra_now));
                textCountdown.setTextColor(getResources().getColor(R.color.accent));
                // Floored so the display reads +00:00:00 at the target. The regular countdown
                // rounds instead.
                textCountdown.setText("+" + formatHms((long) Math.floor(elapsedAfterSec)));
                nextHmsProg = ReminderScheduler.hms(
                        ReminderScheduler.wallSeconds(targetEventJd, set.utc_offset, set.dst_rule));
                if (currentAlarm != null) nextKindProg = currentAlarm.eventKind;
            } else {
                // N minutes passed — leave Standby mode (stop keeping the screen on).
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Notifications.cancelStandby(this);
                finish();
                return;
            }
        } else {
            // Regular standby: countdown to the upcoming event.
            ensureNextEvent(nowJd);
            if (Double.isNaN(cachedNextEventJd)) {
                textEventLabel.setText(getString(R.string.next_agnihotra));
                textCountdown.setTextColor(getResources().getColor(R.color.text2));
                textCountdown.setText("--:--:--");
                // A NaN remaining time tells the progress view there is no upcoming event.
                leftSecProg = Double.NaN;
                nextHmsProg = "";
            } else {
                nextHmsProg = ReminderScheduler.hms(
                        ReminderScheduler.wallSeconds(cachedNextEventJd, set.utc_offset, set.dst_rule));
                textEventLabel.setText((cachedNextKind == 0 ? getString(R.string.sunrise) : getString(R.string.sunset))
                        + " · " + nextHmsProg);
                textCountdown.setTextColor(getResources().getColor(R.color.gold));
                leftSecProg = Math.max(0, (cachedNextEventJd - nowJd) * 86400.0);
                textCountdown.setText(formatHms(Math.round(leftSecProg)));
                nextKindProg = cachedNextKind;
                // The total is the span from the previous event to the next one. For example, a
                // span of 0.5 d gives 43200 s. Without a previous event, the 12 h default is kept.
                if (!Double.isNaN(cachedPrevEventJd) && cachedNextEventJd > cachedPrevEventJd) {
                    totalSecProg = (cachedNextEventJd - cachedPrevEventJd) * 86400.0;
                }
            }
        }

        // Progress: remaining and total seconds plus the Prep./Light reminder leads
        // for the morning or evening event. With no upcoming event the remaining time is NaN.
        if (progressView != null) {
            // Kind 0 is sunrise, which selects the morning lead reminders. Any other kind selects
            // the evening ones.
            boolean isMorning = nextKindProg == 0;
            Settings.LeadReminder prep = isMorning ? set.prep_am : set.prep_pm;
            Settings.LeadReminder lightR = isMorning ? set.light_am : set.light_pm;
            progressView.setProgressState(leftSecProg, totalSecProg,
                    prep.lead_min, prep.on, lightR.lead_min, lightR.on, nextHmsProg);
        }

        // Time and date at the selected location (and its displayed time zone/DST).
        String hhmm = DateFormat.is24HourFormat(this) ? "HH:mm:ss" : "h:mm:ss a";
        SimpleDateFormat fmt = new SimpleDateFormat(hhmm, Locale.getDefault());
        // The clock, like the date line below, uses the location's UTC offset and DST rule.
        fmt.setTimeZone(new SimpleTimeZone(
                SunCore.utcOffsetSeconds(set.utc_offset, set.dst_rule, nowJd) * 1000, "location"));
        textClock.setText(fmt.format(new Date()));
        // The local day number also serves as the moon cache key.
        long jdn = ReminderScheduler.localJdn(nowJd, set.utc_offset, set.dst_rule);
        int[] ymd = Dates.ymdFromJdn(jdn);
        String loc = (set.name != null && !set.name.isEmpty()) ? set.name
                : Fmt.latLon(this, set.lat, set.lon);
        textPlaceDate.setText(loc + " · " + Dates.dateLong(this, ymd[0], ymd[1], ymd[2]));

        // Moon: phase calculated for the local date.
        updateMoon(jdn, ymd);

        // Reminders: nearest enabled alarm or "reminders off", plus the standby mode.
        String rem = nextReminderSummary(nowJd);
        String mode = alwaysOn ? getString(R.string.standby_mode_always)
                : getString(R.string.standby_mode_autosleep, stayAfterMin);
        textReminderInfo.setText(rem + " · " + mode);

        // Alarm bar with "Snooze" / "Turn off" — if the alarm is ringing OR the sound is still playing.
        boolean showBar = ringing || SoundPlayer.isPlaying();
        alarmBar.setVisibility(showBar ? View.VISIBLE : View.GONE);

        // Pixel shift (anti-burn-in): once a minute, shift the content along the small orbit.
        if (pixelShift) {
            // This steps once per wall-clock minute. The first tick after start moves straight to
            // orbit step 1. Eight points give an 8-minute cycle with at most 7 dp offset.
            long minute = System.currentTimeMillis() / 60000L;
            if (minute != lastShiftMinute) {
                lastShiftMinute = minute;
                shiftStep = (shiftStep + 1) % SHIFT_ORBIT.length;
                float dx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        SHIFT_ORBIT[shiftStep][0], getResources().getDisplayMetrics());
                float dy = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        SHIFT_ORBIT[shiftStep][1], getResources().getDisplayMetrics());
                shiftContainer.setTranslationX(dx);
                shiftContainer.setTranslationY(dy);
            }
        }
    }

    /** Finds the previous and upcoming sun events for the selected location, with caching. */
    private void ensureNextEvent(double nowJd) {
        // Reuse the cache while the next event is still ahead and the cached window is valid.
        if (!Double.isNaN(cachedNextEventJd)
                && nowJd < cachedNextEventJd
                && nowJd < cachedEventsUntilJd) return;
        // Both are reset before searching, so a failed or empty search leaves the next event as
        // NaN and the countdown shows "--:--:--".
        cachedPrevEventJd = Double.NaN; cachedNextEventJd = Double.NaN;
        try {
            double[] ev = SunCore.sunEvents(set.lat, set.lon, set.height_m,
                    nowJd - 1.5, nowJd + 4, 16);
            // The window is marked valid for 3 days from now. If no upcoming event is found, the
            // cache check above fails and the search repeats on every tick.
            cachedEventsUntilJd = nowJd + 3;
            if (ev == null) return;
            // Pairs of (kind, jd).
            for (int i = 0; i + 1 < ev.length; i += 2) {
                double t = ev[i + 1];
                if (Double.isNaN(t)) continue;
                if (t < nowJd) { cachedPrevEventJd = t; continue; }
                cachedNextKind = (int) ev[i]; cachedNextEventJd = t; return;
            }
        } catch (Throwable ignored) {}
    }

    /** The phase and illumination for the local date — via SunCore.moonPhase. */
    private void updateMoon(long jdn, int[] ymd) {
        // The moon is recomputed only when the local day changes. The initial Long.MIN_VALUE
        // forces the first computation.
        if (jdn == cachedMoonJdn) return;
        cachedMoonJdn = jdn;
        try {
            // The moon phase is taken at noon of the local date.
            double jdNoon = SunCore.jdFromCivil(ymd[0], ymd[1], ymd[2], 12.0);
            double[] m = SunCore.moonPhase(jdNoon);
            // m[3] indexes PHASE_RES, so only 0..7 is accepted. Anything else, or an exception,
            // hides the moon row.
            if (m != null && m.length >= 4 && (int) m[3] >= 0 && (int) m[3] <= 7) {
                moonView.setPhase(m[0]);
                // m[1] is read as an illuminated fraction. For example, 0.473 is shown as 47%.
                long pct = Math.round(m[1] * 100.0);
                textMoon.setText(getString(PHASE_RES[(int) m[3]]) + " · " + pct + "%");
                moonRow.setVisibility(View.VISIBLE);
                return;
            }
        } catch (Throwable ignored) {}
        moonRow.setVisibility(View.GONE);
    }

    /** Brief summary of the nearest scheduled reminder or "reminders off". */
    private String nextReminderSummary(double nowJd) {
        // With reminders disabled, the "off" text is shown without building the alarm list.
        if (!set.alarm_on) return getString(R.string.standby_no_reminder);
        for (ReminderScheduler.Alarm a : ReminderScheduler.alarms(set, nowJd)) {
            // Past alarms are skipped, and the first future one in list order is reported.
            if (a.jd < nowJd) continue;
            String kind = a.type == ReminderScheduler.TYPE_PREPARE ? getString(R.string.reminder_prep)
                    : (a.type == ReminderScheduler.TYPE_LIGHT ? getString(R.string.reminder_light)
                    : getString(R.string.reminder_at));
            double wallSec = ReminderScheduler.wallSeconds(a.jd, set.utc_offset, set.dst_rule);
            return getString(R.string.standby_next_reminder, kind + " " + ReminderScheduler.hm(wallSec));
        }
        return getString(R.string.standby_no_reminder);
    }

    private static String formatHms(long sec) {
        // Negative values show as 00:00:00. Hours do not wrap at 24, so 90061 s gives "25:01:01".
        if (sec < 0) sec = 0;
        long h = sec / 3600, m = (sec / 60) % 60, s = sec % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    // Close the screensaver: stop the alarm, cancel the standby notification, and if we were
    // opened from an alarm — bring up the main app.
    private void leaveToApp() {
        SoundPlayer.stop();
        Notifications.cancelStandby(this);
        ringing = false;
        // The main app is brought up only when opened from an alarm. CLEAR_TOP with SINGLE_TOP
        // reuses an existing MainActivity.
        if (fromWake) {
            Intent bring = new Intent(this, MainActivity.class);
            bring.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(bring);
        }
        finish();
    }

}
