/*
 * Opens RideScheduleActivity under Robolectric after TestData.readyAt has fixed the clock and the
 * data, then checks the butter bar: the stale-data warning, whose button hides the bar and asks
 * for a sync, the update-required message, whose button starts the store page, and the cases where
 * the bar stays hidden. Sync requests are read from ShadowContentResolver's recorded status for
 * the sync account and the provider authority.
 */
package de.dorbefen.pendelbus.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Calendar;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.SyncAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ButterBarTest {

    @Before
    public void setUp() {
        TestData.readyAt(2026, Calendar.DECEMBER, 15, 6, 0);
    }

    private RideScheduleActivity open() {
        // setup() drives create, start and resume, so the bar's state has been decided by the time
        // the activity is returned.
        return Robolectric.buildActivity(RideScheduleActivity.class).setup().get();
    }

    private static String text(RideScheduleActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int syncRequests(RideScheduleActivity activity) {
        // Robolectric records requestSync calls per account and authority; this returns that
        // counter.
        return ShadowContentResolver.getStatus(SyncAccount.getAccount(activity), "de.dorbefen.pendelbus.provider").syncRequests;
    }

    @Test
    public void staleDataWarningRefreshHidesItAndRequestsASync() {
        // the account is cached for the process; this test's AccountManager is new
        SyncAccount.resetAccount(RuntimeEnvironment.getApplication());
        RideScheduleActivity activity = open();
        View bar = activity.findViewById(R.id.butter_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Der Fahrplan wurde länger nicht aktualisiert.", text(activity, R.id.butter_bar_text));

        // the request from the account set-up is done, as after a finished sync
        ContentResolver.cancelSync(SyncAccount.getAccount(activity), "de.dorbefen.pendelbus.provider");
        // Taken after the cancel, so that a request made by the button click shows up as an
        // increase over this baseline.
        int requestsBefore = syncRequests(activity);

        activity.findViewById(R.id.butter_bar_button).performClick();

        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(syncRequests(activity) > requestsBefore);
    }

    @Test
    public void updateRequiredOpensTheStorePage() {
        // A minimum version code of 200 switches the bar to the update message.
        AppPreferences.setMinimumVersionCode(RuntimeEnvironment.getApplication(), 200);
        RideScheduleActivity activity = open();
        assertEquals("Ein Update der App ist erforderlich.", text(activity, R.id.butter_bar_text));
        assertEquals("Jetzt updaten", text(activity, R.id.butter_bar_button));

        activity.findViewById(R.id.butter_bar_button).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=de.dorbefen.pendelbus", store.getDataString());
    }

    @Test
    public void hiddenAfterARecentSyncAndBeforeTheBootstrap() {
        // A sync that has just succeeded leaves the data fresh, so no bar.
        AppPreferences.setLastSyncSucceeded(RuntimeEnvironment.getApplication());
        assertEquals(View.GONE, open().findViewById(R.id.butter_bar).getVisibility());

        AppPreferences.setMinimumVersionCode(RuntimeEnvironment.getApplication(), 200);
        // Even with an update required, the bar stays hidden while the data bootstrap is marked as
        // not done.
        AppPreferences.clearDataBootstrapDone(RuntimeEnvironment.getApplication());
        assertEquals(View.GONE, open().findViewById(R.id.butter_bar).getVisibility());
    }
}
