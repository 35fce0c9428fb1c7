/*
 * Robolectric tests for the settings screen. Each test starts from a SettingsActivity that has
 * been fully set up, with the main looper drained and the PreferenceFragment taken from
 * root_container. The tests then drive preferences directly and check what shows: stored values,
 * summaries, sync requests, dialogs, toasts and the up target. setUp calls TestData.readyAt before
 * the activity is built, so whatever it prepares is already in place when the fragment loads.
 */
package de.dorbefen.pendelbus.ui;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.SyncAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity activity;
    private PreferenceFragment settings;

    @Before
    public void setUp() {
        TestData.readyAt(2026, Calendar.DECEMBER, 15, 6, 0);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Drains work posted to the main looper during setup, such as a pending fragment commit,
        // so the lookup below finds the fragment.
        ShadowLooper.idleMainLooper();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.root_container);
    }

    /**
     * Calls the click listener directly instead of clicking a view. An unknown key or a preference
     * without a listener gives null and so a NullPointerException, which fails the test. The
     * looper is idled afterwards so posted reactions like dialogs and toasts exist before the
     * assertions.
     */
    private void click(String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsHoldTheAppsValuesAndAChoiceIsStored() {
        ListPreference threshold = (ListPreference) settings.findPreference("pref_display_threshold");
        // The list's entry values must match the AppPreferences.displayThresholdValues constant
        // one for one, so the resource array and the code constant must change together.
        assertEquals(Arrays.asList(AppPreferences.displayThresholdValues), Arrays.asList(threshold.getEntryValues()));
        ListPreference advance = (ListPreference) settings.findPreference("pref_default_reminder_advance_time");
        assertEquals("[5, 10, 15, 20, 30]", Arrays.toString(advance.getEntryValues()));
        // Index 3 of the labels must pair with "20" at index 3 of the values above.
        assertEquals("20 Minuten vorher", advance.getEntries()[3].toString());

        // Index 2 is "15". ListPreference persists it as a string, so the AppPreferences getter
        // must turn that string into the number 15 for the next assertion.
        advance.setValue(advance.getEntryValues()[2].toString());

        assertEquals(15, AppPreferences.getDefaultReminderAdvanceTime(activity));
        assertNotNull(settings.findPreference("pref_alarm_sound").getSummary());
    }

    @Test
    public void manualSyncRequestsASyncAndTheSummaryShowsTheLastOne() {
        // Before any click, the summary must already carry the last-sync text.
        assertTrue(settings.findPreference("pref_manual_sync").getSummary().toString().startsWith("Zuletzt aktualisiert: "));

        click("pref_manual_sync");

        // The summary switches to the in-progress text as soon as the click is handled, without
        // waiting for the sync.
        assertEquals("Wird aktualisiert…", settings.findPreference("pref_manual_sync").getSummary().toString());
        // At least one sync request must be recorded for the app's sync account and this
        // authority; the authority string must match the one the code passes.
        assertTrue(ShadowContentResolver.getStatus(SyncAccount.getAccount(activity), "de.dorbefen.pendelbus.provider").syncRequests > 0);
    }

    @Test
    public void licencesAndVersion() {
        click("pref_licenses");
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licences.isShowing());
        assertEquals("Lizenzen", shadowOf(licences).getTitle().toString());

        click("pref_build_version");
        // The toast and the summary are pinned to exact strings, so changing the build values
        // means updating this test.
        assertEquals("199", ShadowToast.getTextOfLatestToast());
        assertEquals("1.9.9", settings.findPreference("pref_build_version").getSummary().toString());
    }

    /**
     * Up goes to the manifest's parent; without one NavUtils throws. Robolectric does not carry
     * out navigateUpTo itself.
     */
    @Test
    public void upNavigatesToTheSchedule() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        // Clicks every ImageView child, which includes the navigation button; any other ImageView
        // in the toolbar would be clicked too.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) {
                toolbar.getChildAt(i).performClick();
            }
        }

        assertEquals(RideScheduleActivity.class.getName(),
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
