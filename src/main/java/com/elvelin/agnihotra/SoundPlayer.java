package com.elvelin.agnihotra;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Der eine Abspieler für eingebaute und eigene Klänge.
 *
 * Es spielt jeweils ein Klang; ein neuer stoppt den alten.
 */
public final class SoundPlayer {
    private SoundPlayer() { }

    private static final String TAG = "AgnihotraSound";

    private static MediaPlayer player;
    private static Runnable onDone;

    /** Spielt den Klang zur Kennung: bei 1000 den eigenen aus dem Pfad, sonst den Eingebauten.
     * Liefert {@code true}, wenn ein Klang läuft; ein nicht vorhandener Klang bleibt still. */
    public static boolean play(Context context, int sound, String customFileName, int volumePercent) {
        // 1000 lies outside the built-in range 0‑51, so it cannot clash with a library sound.
        if (sound == Settings.SND_CUSTOM) {
            return playFile(context, customFileName, volumePercent);
        }
        int resId = SoundLibrary.resIdOf(sound);
        if (resId < 0) {
            return false;
        }
        return playResource(context, resId, volumePercent);
    }

    /** Spielt den eingebauten Klang mit der Ressourcen-ID einmal ab. Liefert {@code true},
     * wenn er abgespielt wurde — ein nicht vorhandener Klang bleibt still. */
    public static boolean playResource(Context context, int resId, int volumePercent) {
        // Stopping first keeps a single player at a time. If a sound was running, it also runs
        // onDone for that sound before the new one starts.
        stop();
        MediaPlayer mp = null;
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
            if (afd == null) {
                Log.w(TAG, "the sound resource " + resId + " is not there");
                return false;
            }
            mp = new MediaPlayer();
            // Als Wecker-Ton abspielen.
            mp.setAudioAttributes(alarmAttributes());
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            // The player is stored only after prepare succeeds. If any step above throws, it stays
            // null, as stop left it, and the new player is released below.
            player = mp;
            applyVolume(mp, volumePercent);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // When a sound ends on its own, the player frees itself and reports through
                // onDone.
                @Override public void onCompletion(MediaPlayer done) { release(); }
            });
            mp.start();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "the sound could not be played: " + t);
            if (mp != null && mp != player) mp.release();
            return false;
        }
    }

    /** Spielt den eigenen Klang aus dem Pfad {@code wavPath} einmal ab; ein leerer Pfad oder ein
     * nicht abspielbarer Klang bleibt still. Nutzt dieselben Wecker-Attribute wie {@link #playResource}. */
    public static boolean playFile(Context context, String wavPath, int volumePercent) {
        // This check runs before stop(), so a missing path leaves any running sound playing.
        if (wavPath == null || wavPath.isEmpty()) {
            Log.w(TAG, "no own WAV is set");
            return false;
        }
        stop();
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(alarmAttributes());
            mp.setDataSource(wavPath);
            mp.prepare();
            player = mp;
            applyVolume(mp, volumePercent);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer done) { release(); }
            });
            mp.start();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "the own WAV could not be played: " + t);
            if (mp != null && mp != player) mp.release();
            return false;
        }
    }

    /** Hält und gibt einen laufenden Klang frei. */
    public static void stop() {
        // With no player, nothing happens and onDone is not called.
        if (player != null) {
            try {
                // Stopping a player in a bad state may throw, but release must still happen.
                if (player.isPlaying()) player.stop();
            } catch (Throwable ignored) {}
            release();
        }
    }

    public static boolean isPlaying() {
        if (player == null) return false;
        try {
            return player.isPlaying();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Ruft {@code what} auf, sobald ein Klang zu Ende gespielt oder gestoppt und freigegeben ist. */
    public static void setOnDone(Runnable what) {
        onDone = what;
    }

    private static void release() {
        // The field is cleared before the callback runs. onDone therefore sees isPlaying() as
        // false and may start a new sound without this call releasing it.
        MediaPlayer mp = player;
        player = null;
        if (mp != null) {
            try { mp.release(); } catch (Throwable ignored) {}
        }
        Runnable cb = onDone;
        if (cb != null) cb.run();
    }

    private static void applyVolume(MediaPlayer mp, int volumePercent) {
        // The value is clamped to 0‑100 and then scaled: 40 gives 0.4, 150 gives 1.0 and -5 gives
        // 0.0.
        float v = Math.max(0, Math.min(100, volumePercent)) / 100f;
        try {
            mp.setVolume(v, v);
        } catch (Throwable ignored) {}
    }

    private static AudioAttributes alarmAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }
}
