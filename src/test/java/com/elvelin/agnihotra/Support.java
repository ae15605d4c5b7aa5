package com.elvelin.agnihotra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the tests: fresh settings, waiting for workers, reading the screen. */
final class Support {

    private Support() {}

    /** Saves the defaults (Stuttgart) with the given changes, so each test starts alike. */
    static Settings settings(java.util.function.Consumer<Settings> change) {
        Settings s = new Settings();
        s.auto_locate = false;
        change.accept(s);
        Settings.save(RuntimeEnvironment.getApplication(), s);
        return s;
    }

    /** Runs the main looper and lets worker threads go on until the condition holds (20 s at most). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that a started for itself (the last started intent) and returns it. */
    static <T extends Activity> T next(Activity a, Class<T> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null || !cls.getName().equals(i.getComponent().getClassName())) fail("not started: " + cls);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static int seconds(String hms) {
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    /** Hands the finished callee's result back to the caller that started it for a result. */
    static void deliver(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
