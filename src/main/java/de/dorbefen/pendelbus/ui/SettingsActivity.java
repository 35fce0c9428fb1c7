/*
 * Hosts the settings screen: the activity sets up a toolbar with up navigation and adds
 * SettingsFragment only on first creation. The fragment loads preferences from XML, fills list
 * values from AppPreferences, and attaches click handlers for manual sync, licenses and the build
 * version. Each resume refreshes the build version, alarm sound and last sync summaries, and while
 * resumed a shared preference listener keeps the last sync and alarm sound summaries current;
 * onPause removes that listener.
 */
package de.dorbefen.pendelbus.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.sync.SyncScheduler;
import de.dorbefen.pendelbus.util.AboutDialogs;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.SyncAccount;

import java.text.DateFormat;
import java.util.Date;

public class SettingsActivity extends NavigationActivity {

  public static class SettingsFragment extends PreferenceFragment
      implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Medium date and medium time, used for the last sync summary.
     */
    private final java.text.DateFormat dateFormat =
        java.text.DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    private RingtonePreference alarmSoundPref;
    private Preference manualSyncPref;
    private Preference buildVersionPref;
    private ListPreference displayThresholdPref;
    private ListPreference reminderAdvancePref;

    private Preference licensesPref;

    private void refreshSummaries() {
      buildVersionPref.setSummary(AboutDialogs.shortenVersion(getActivity(), -1));
      updateAlarmSoundSummary();
      updateLastSyncSummary();
    }

    /**
     * With no format each option becomes its plain number; otherwise String.format fills it in, so
     * options {5, 10} with "%d min" give "5 min" and "10 min".
     */
    private String[] formatOptions(int[] opts, String format) {
      String[] strOpts = new String[opts.length];
      for (int i = 0; i < opts.length; i++) {
        if (format == null) {
          strOpts[i] = String.valueOf(opts[i]);
        } else {
          strOpts[i] = String.format(format, opts[i]);
        }
      }
      return strOpts;
    }

    private void setupPreferences() {
      addPreferencesFromResource(R.xml.preferences);

      displayThresholdPref =
          (ListPreference) findPreference("pref_display_threshold");
      displayThresholdPref.setEntryValues(AppPreferences.displayThresholdValues);

      // Stored values are the plain numbers and the visible entries are the formatted texts, so
      // both arrays line up index by index.
      reminderAdvancePref = (ListPreference) findPreference(
          "pref_default_reminder_advance_time");
      String[] remAdvValues =
          formatOptions(AppPreferences.reminderAdvanceOptions, null);
      reminderAdvancePref.setEntryValues(remAdvValues);
      String[] remAdvTexts =
          formatOptions(AppPreferences.reminderAdvanceOptions, getActivity().getString(
              R.string.pref_default_reminder_advance_summary));
      reminderAdvancePref.setEntries(remAdvTexts);

      alarmSoundPref = (RingtonePreference) findPreference("pref_alarm_sound");

      manualSyncPref = findPreference("pref_manual_sync");
      // Shows the syncing message, resets the account and then requests a manual sync for it; the
      // summary changes again when the last sync key is written.
      manualSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          manualSyncPref.setSummary(R.string.pref_syncing_now);
          SyncAccount.resetAccount(getActivity());
          SyncScheduler.requestManualSync(SyncAccount.getAccount(getActivity()));
          return true;
        }
      });

      licensesPref = findPreference("pref_licenses");
      licensesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          AboutDialogs.showLicenses(getActivity());
          return true;
        }
      });

      buildVersionPref = findPreference("pref_build_version");
      buildVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          Toast.makeText(getActivity(), String.valueOf(199), Toast
              .LENGTH_LONG).show();
          return true;
        }
      });
    }

    private void updateLastSyncSummary() {
      // The stored value is taken as epoch millis and formatted with the medium date-time format.
      long lastSync = AppPreferences.getLastSyncSucceeded(getActivity());

      Date date = new Date(lastSync);
      String formattedDate = dateFormat.format(date);
      manualSyncPref
          .setSummary(getResources().getString(R.string.pref_manual_sync_summary,
                                               formattedDate));
    }

    private void updateAlarmSoundSummary() {
      Activity activity = getActivity();
      final String soundUri = AppPreferences.getAlarmSound(activity);

      Uri uri;
      // An empty stored sound means the system default alarm tone.
      if (TextUtils.isEmpty(soundUri)) {
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      } else {
        uri = Uri.parse(soundUri);
      }

      Ringtone tone = RingtoneManager.getRingtone(activity, uri);
      // When no ringtone can be resolved for the URI the summary falls back to "N/A".
      if (tone != null) {
        alarmSoundPref.setSummary(tone.getTitle(activity));
      } else {
        alarmSoundPref.setSummary("N/A");
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setupPreferences();
    }

    @Override
    public void onPause() {
      super.onPause();
      AppPreferences.unregisterPreferenceListener(getActivity(), this);
    }

    @Override
    public void onResume() {
      super.onResume();
      refreshSummaries();
      // Registered only while resumed and removed in onPause, so no summary updates run while the
      // screen is not shown.
      AppPreferences.registerPreferenceListener(getActivity(), this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Only last sync and alarm sound changes update summaries; other keys are ignored.
      if ("pref_last_sync_succeeded".equals(key)) {
        updateLastSyncSummary();
      } else if ("pref_alarm_sound".equals(key)) {
        updateAlarmSoundSummary();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Toolbar toolbar = getToolbar();
    toolbar.setNavigationIcon(R.drawable.ic_up);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Up goes to the parent activity within the same task.
        NavUtils.navigateUpFromSameTask(SettingsActivity.this);
      }
    });

    // After recreation the fragment manager restores the fragment itself, so adding again would
    // stack a second copy.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .add(R.id.root_container, new SettingsFragment())
          .commit();
    }
  }

}
