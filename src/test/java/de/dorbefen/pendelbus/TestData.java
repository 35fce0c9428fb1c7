/*
 * Helpers for Robolectric tests that set the clock, import the bundled data and run the app's
 * IntentServices synchronously on the test thread. The order is fixed: preferences and the clock
 * are set first, then WorldHolder is reset, then the bootstrap runs, and only then is a screen
 * started and settled. The query helpers open and close one cursor per call, and the view helpers
 * find the rides list of the visible pager page.
 */
package de.dorbefen.pendelbus;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.service.RidesCalculationService;
import de.dorbefen.pendelbus.ui.RideScheduleActivity;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DataBootstrapService;
import de.dorbefen.pendelbus.world.WorldHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's own services the way the system would start them.
 */
public final class TestData {

    private TestData() {
    }

    /**
     * Triggers the bootstrap as the screens do and runs the service it started.
     */
    public static void bootstrap() {
        Application app = RuntimeEnvironment.getApplication();
        // Goes through the real trigger, so nothing starts when the bootstrap flag is already set.
        DataBootstrapService.BootstrapTrigger.trigger(app);
        runStartedServices();
    }

    /**
     * Runs every started DataBootstrapService or RidesCalculationService intent on this thread.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Pops intents until the queue is empty; services other than these two are removed from
        // the queue without running.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(DataBootstrapService.class.getName())) {
                Robolectric.buildIntentService(DataBootstrapService.class, intent).handleIntent();
            } else if (name.equals(RidesCalculationService.class.getName())) {
                Robolectric.buildIntentService(RidesCalculationService.class, intent).handleIntent();
            }
        }
    }

    /**
     * Midnight of the given date in the app's time zone.
     */
    public static long day(int year, int month, int dayOfMonth) {
        Calendar day = new GregorianCalendar(AppTimeZone.timeZone);
        // clear() also drops the time fields, so the result is 00:00:00.000. The month is
        // zero-based, as with the Calendar month constants.
        day.clear();
        day.set(year, month, dayOfMonth);
        return day.getTimeInMillis();
    }

    public static void calculateRides(Uri resultsUri) {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the same action and results URI that the app sends, and handles the intent at
        // once instead of queueing it.
        Intent intent = new Intent("de.dorbefen.pendelbus.action.CALCULATE_RIDES", resultsUri, app,
                RidesCalculationService.class);
        Robolectric.buildIntentService(RidesCalculationService.class, intent).handleIntent();
    }

    public static int count(Uri uri, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, args, null);
        // The count covers every row the selection matches; the cursor is closed before returning.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static String string(Uri uri, String column) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, null, null, null);
        // Only the first row is read; an empty result gives null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * Lets loaders, posted work and started services run until the screen has settled; the
     * clock moves on by about seven seconds.
     */
    public static void settle() {
        settle(600);
    }

    /**
     * The same, moving the clock on by well under a second, so that a snackbar is still shown.
     */
    public static void settleBriefly() {
        settle(50);
    }

    private static void settle(int stepMillis) {
        // Twelve rounds of idling by stepMillis: 12 × 600 ms is 7.2 s and 12 × 50 ms is 0.6 s of
        // clock time.
        for (int i = 0; i < 12; i++) {
            runStartedServices();
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            try {
                // A short real sleep lets work on background threads finish; the second idle then
                // runs whatever that work posted to the main looper.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Terms accepted, bundled timetable imported, the clock at the given time in the app's zone.
     */
    public static void readyAt(int year, int month, int dayOfMonth, int hour, int minute) {
        AppPreferences.acceptTos(RuntimeEnvironment.getApplication());
        AppPreferences.markWelcomeDone(RuntimeEnvironment.getApplication());
        // Minutes since midnight times 60,000: 8:30 gives 510 × 60,000 = 30,600,000 ms after
        // midnight.
        SystemClock.setCurrentTimeMillis(day(year, month, dayOfMonth) + (hour * 60 + minute) * 60000L);
        // Dropped before the bootstrap, so a model from an earlier state is not reused.
        WorldHolder.reset();
        bootstrap();
    }

    /**
     * The schedule, opened at the given time on Tuesday Dec 15 2026 once the app is ready.
     */
    public static RideScheduleActivity openScheduleAt(int hour, int minute) {
        readyAt(2026, Calendar.DECEMBER, 15, hour, minute);
        // settle() runs after setup, so the loaders and the services the screen starts have
        // finished before the activity is returned.
        RideScheduleActivity activity = Robolectric.buildActivity(RideScheduleActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * The rides list of the schedule's page on screen.
     */
    public static RecyclerView ridesOnScreen(RideScheduleActivity activity) {
        ViewGroup pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A page is on screen when its left edge equals the pager's scroll offset; if no page
            // matches, the test fails.
            if (page.getLeft() - pager.getScrollX() == 0) {
                return page.findViewById(R.id.rides_list);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /**
     * The first view in the tree below the given one, itself included, that matches.
     */
    public static View findView(View view, Predicate<View> match) {
        // Pre-order and depth-first: a parent is checked before its children, and children in
        // index order, so the first match in that order is returned.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Uri results(String from, String to, long day) {
        return PendelbusContract.ResultsTable.buildUriForStationsAndTime(from, to, day);
    }
}
