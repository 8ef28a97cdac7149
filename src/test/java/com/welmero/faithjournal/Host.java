/*
 * Test-side helpers that drive Robolectric activities in real time against AwsStandIn. start must
 * run first in each test: it finishes the activities the last test created and registers a
 * lifecycle callback that records every new activity in the static list started. waitFor and run
 * alternate idling the main looper with real sleeps, so background network threads and screen
 * timers both progress. next and launch turn the intent a screen started into a built activity.
 * texts gathers visible text, and refusing sets a system property for the length of some steps.
 */
package com.welmero.faithjournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.AwsStandIn;

/** The host's part for runs and tests: the stand-in server, the main looper, started activities. */
public class Host {

    /**
     * Every activity created since the last start, filled by the lifecycle callback, so the next
     * start can finish them all.
     */
    private static final List<Activity> started = new ArrayList<>();

    /**
     * Starts the stand-in server and sets the device clock (Robolectric's) to the real time.
     * Activities left open by the test before are finished first, which stops their timers.
     */
    public static void start() {
        for (Activity activity : started) {
            // Already finishing, so finishing again is skipped.
            if (activity.isFinishing()) continue;
            // The screens' finish() hides the keyboard of the focused view.
            if (activity.getCurrentFocus() == null) shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView());
            activity.finish();
        }
        // Cleared before the new callback is registered, so the list holds only the coming test's
        // activities.
        started.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { started.add(activity); }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        AwsStandIn.startOnce();
        // Sets Robolectric's wall clock to real time, so ages the screens compute from it match
        // timestamps seeded from System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
    }

    /**
     * Runs the main looper while real time passes, with the device clock kept in step, so timers,
     * delayed messages and background tasks go on.
     */
    public static void run(long millis) {
        // The condition is never true, so this always runs the full time and returns false.
        waitFor(() -> false, millis);
    }

    public static boolean waitFor(BooleanSupplier done, long millis) {
        // Each round idles the main looper for 25 ms of device time, checks done, then sleeps 25
        // ms of real time. A 20000 ms wait is thus at most about 400 rounds; it returns true as
        // soon as done holds, and false on timeout or interrupt.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(25); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Launches the activity that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity consumes the intent, so each started screen is built at most
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            // The class comes from the intent's component, so only explicit intents can be
            // followed.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            // Robolectric's getCurrentFocus() answers only what was set; on a device it is the view
            // holding focus (a layout's <requestFocus/>), which Utilities.hideSoftKeyboard needs.
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user starts the app: SplashScreen, then the screen it opens. */
    public static <T extends Activity> T launch() {
        return next(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    /** The user taps a text box, which takes the focus, and types into it. */
    public static EditText type(Activity activity, int id, String text) {
        EditText box = (EditText) activity.findViewById(id);
        box.requestFocus();
        // Robolectric's current focus changes only when set, so it is set here to the box that
        // requestFocus targeted.
        shadowOf(activity).setCurrentFocus(box);
        box.setText(text);
        return box;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views not shown, and whole hidden subtrees, contribute nothing.
        if (!view.isShown()) return texts;
        // Empty texts are skipped; the rest are collected depth first in layout order, which the
        // tests' indexOf checks rely on.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs steps while the stand-in refuses the named requests (README: standin.refuse), and hands on their result. */
    public static <T> T refusing(String operations, Supplier<T> steps) {
        // Cleared in finally, so the refusal ends even when steps throws.
        System.setProperty("standin.refuse", operations);
        try {
            return steps.get();
        } finally {
            System.clearProperty("standin.refuse");
        }
    }

    public static void refusing(String operations, Runnable steps) {
        // Wraps the Runnable as a Supplier that returns null.
        refusing(operations, () -> {
            steps.run();
            return null;
        });
    }
}
