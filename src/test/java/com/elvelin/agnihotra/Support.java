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
import org.robolectric.android.controller.ActivityController;

/** Helpers shared by the tests: fresh settings, waiting for workers, reading the screen. */
final class Support {

    private Support() {}

    private static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Opens an activity as Android would; {@link #settings} destroys it before the next test. */
    static <T extends Activity> T open(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Destroys the screens that earlier tests opened (a standby screen marks itself active until
     * then) and saves the defaults (Stuttgart) with the given changes, so each test starts alike.
     */
    static Settings settings(java.util.function.Consumer<Settings> change) {
        for (ActivityController<?> c : opened) {
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        opened.clear();
        Settings s = new Settings();
        s.auto_locate = false;
        change.accept(s);
        Settings.save(RuntimeEnvironment.getApplication(), s);
        return s;
    }

    /**
     * Runs the main looper, moving the fake clock 250 ms a step, and lets worker threads go on
     * until the condition holds (600 steps at most).
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    private static Process stub;

    /** Starts the web-service stand-in (stubs/GeoStub.java) on the port that the build names. */
    static void startStub() throws Exception {
        String base = System.getProperty("agnihotra.http.base");
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GeoStub.java",
                String.valueOf(port), "Pune").redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (int i = 0; i < 200; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) { return; }
            catch (java.io.IOException e) { Thread.sleep(100); }
        }
        fail("the stand-in did not start");
    }

    static void stopStub() throws Exception {
        if (stub != null) { stub.destroy(); stub.waitFor(); stub = null; }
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
        return open(cls, i);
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
