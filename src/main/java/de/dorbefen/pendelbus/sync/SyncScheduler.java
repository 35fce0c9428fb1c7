/*
 * Static helpers that all target the provider authority: one registers the account for automatic
 * daily syncs, and two ask for an immediate sync.
 */
package de.dorbefen.pendelbus.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

/**
 * Periodic, expedited and manual syncs of the timetable provider.
 */
public class SyncScheduler {

    private static final String AUTHORITY = "de.dorbefen.pendelbus.provider";

    /**
     * Once a day; the schedule warns about stale data after two days without a sync.
     */
    private static final long SYNC_INTERVAL_SECONDS = 24 * 60 * 60;

    public static void setSyncInterval(Account account) {
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        // An equal, empty extras bundle on each call means repeated calls update the one periodic
        // sync instead of adding another.
        ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), SYNC_INTERVAL_SECONDS);
    }

    public static void requestSync(Account account) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, AUTHORITY, extras);
    }

    public static void requestManualSync(Account account) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The manual flag also makes the framework ignore the sync settings and any backoff, which
        // requestSync does not do.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, AUTHORITY, extras);
    }
}
