/*
 * Test helper that resolves the manifest's launch intent and starts that activity through
 * Robolectric. If that activity finishes at once while starting another, the other one is started
 * too. The start test then walks the visible view tree and prints the screen's class, title and
 * texts.
 */
package de.dorbefen.pendelbus;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does (the manifest's MAIN/LAUNCHER activity) and prints what the
 * screen shows: {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The launcher activity, resolved from the manifest, started with its launch intent. When it
     * hands over to another screen at once (the welcome screen before the terms are accepted),
     * that screen is started too and returned.
     */
    public static Activity launch() throws ClassNotFoundException {
        // The app reads Robolectric's clock (robolectric.properties); start it at the wall clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The launch intent comes from the package manager, so the test follows whichever activity
        // the manifest declares as launcher rather than a named class.
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the screen is fully
        // shown before it is inspected.
        Activity activity = Robolectric.buildActivity(launcher, launchIntent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hand-over is followed; if the next screen redirects again, that is not chased.
        if (activity.isFinishing() && next != null) {
            Class<? extends Activity> nextClass =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
        }
        return activity;
    }

    /**
     * Depth-first walk that stops at any view that is not VISIBLE, so gone or invisible subtrees
     * add nothing. Each non-empty TextView adds one indented line, and buttons are included
     * because they are TextViews.
     */
    public static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        System.out.print(texts);
    }
}
