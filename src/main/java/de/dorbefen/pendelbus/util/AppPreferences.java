/*
 * Wraps the app's default SharedPreferences in static getters and setters, one fixed key per
 * setting, so callers only pass a Context. Writes go through edit() and apply(), which update the
 * in-memory values at once and save to disk in the background. Settings picked from lists, the
 * display threshold and the reminder advance time, are stored as strings and parsed back to int on
 * every read. Flags, timestamps and the minimum version code are stored as native boolean, long
 * and int values. Listeners can be registered to react when any of these keys changes.
 */
package de.dorbefen.pendelbus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    /**
     * String forms of the display threshold choices; the default "-2" used by getDisplayThreshold
     * is one of them.
     */
    public static final String[] displayThresholdValues = {"0", "-1", "-2", "-3"};

    /**
     * Reminder lead choices; the setter saves the chosen one as a string, and the getter's default
     * of 5 is the first entry.
     */
    public static final int[] reminderAdvanceOptions = {5, 10, 15, 20, 30};

    public static void markSetupComplete(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("setup_complete", true)
                .apply();
    }

    /**
     * Saves the number as a decimal string, the form getDefaultReminderAdvanceTime parses back.
     */
    public static void setDefaultReminderAdvanceTime(Context context, int advanceTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_default_reminder_advance_time", Integer.toString(advanceTime))
                .apply();
    }

    /**
     * SharedPreferences keeps only a weak reference to the listener, so the caller must hold its
     * own reference for callbacks to keep arriving.
     */
    public static void registerPreferenceListener(Context context,
                                                  SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void setMinimumVersionCode(Context context, int minimumCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_minimum_version_code", minimumCode)
                .apply();
    }

    public static void unregisterPreferenceListener(Context context,
                                                    SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean isSetupComplete(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setup_complete", false);
    }

    public static void markDataBootstrapDone(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_data_bootstrap_done", true)
                .apply();
    }

    /**
     * Writes false instead of removing the key; isDataBootstrapDone reads false either way.
     */
    public static void clearDataBootstrapDone(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_data_bootstrap_done", false)
                .apply();
    }

    public static boolean isDataBootstrapDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_data_bootstrap_done", false);
    }

    /**
     * The timestamp comes from UiUtils.currentTimeMillis, the same clock TimeTracker reads.
     */
    public static void setLastSyncSucceeded(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_last_sync_succeeded", UiUtils.currentTimeMillis(context))
                .apply();
    }

    /**
     * Returns 0 if no sync has ever been recorded as successful.
     */
    public static long getLastSyncSucceeded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_last_sync_succeeded", 0);
    }

    /**
     * Returns 0 until setLastSyncAttempted has run once.
     */
    public static long getLastSyncAttempted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_last_sync_attempted", 0);
    }

    public static void setLastSyncAttempted(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_last_sync_attempted", UiUtils.currentTimeMillis(context))
                .apply();
    }

    /**
     * Parses the stored string; with nothing stored, the default "-2" yields -2. A stored value
     * that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int getDisplayThreshold(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_display_threshold", "-2"));
    }

    /**
     * Uses the same string-to-int scheme: 5 when unset, and "15" saved by the setter reads back as
     * 15.
     */
    public static int getDefaultReminderAdvanceTime(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_default_reminder_advance_time", "5"));
    }

    /**
     * Returns an empty string when no sound has been stored.
     */
    public static String getAlarmSound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_alarm_sound", "");
    }

    public static boolean isWelcomeDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_welcome_done", false);
    }

    public static void markWelcomeDone(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_welcome_done", true)
                .apply();
    }

    /**
     * Counts as accepted only when the stored id is exactly 1. An unset key reads as -1, so false,
     * and any other id also counts as not accepted.
     */
    public static boolean isTosAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_tos_accepted_id", -1) == 1;
    }

    public static void acceptTos(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_tos_accepted_id", 1)
                .apply();
    }

    /**
     * Removes the key instead of writing a value, so the next read falls back to -1.
     */
    public static void clearTosAccepted(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("pref_tos_accepted_id")
                .apply();
    }

    public static boolean isUpdateRequired(Context context) {
        // True only for a stored minimum of 200 or more, above this build. The default of 0 is not.
        return getMinimumVersionCode(context) > 199;
    }

    /**
     * Returns 0 until setMinimumVersionCode stores a value.
     */
    public static int getMinimumVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_minimum_version_code", 0);
    }
}
