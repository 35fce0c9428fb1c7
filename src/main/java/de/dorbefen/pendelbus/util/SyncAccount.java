/*
 * Provides the single sync account. It is created through the account manager on first use and
 * then cached in a static field for the rest of the process. The sync interval is set only when
 * the account is actually added. A sync is requested then, or whenever setup has not yet been
 * marked complete, and setup is marked complete afterwards.
 */
package de.dorbefen.pendelbus.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import de.dorbefen.pendelbus.sync.SyncScheduler;

public class SyncAccount {

    private static final Account ACCOUNT =
            new Account("Automatic Timetable Sync", "de.example.pendelbus.account");

    private static Account cachedAccount = null;

    public static Account getAccount(Context context) {
        // Only the first call runs the account-manager step; resetAccount forces it to run again.
        if (cachedAccount == null) {
            cachedAccount = createAccount(context);
        }
        return cachedAccount;
    }

    public static void resetAccount(Context context) {
        cachedAccount = createAccount(context);
    }

    private static Account createAccount(Context context) {
        boolean setupComplete = AppPreferences.isSetupComplete(context);
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        boolean syncIntervalChanged = false;

        // addAccountExplicitly returns false when the account cannot be added, for example because
        // it already exists. So the interval is set only when the account is newly added.
        if (accountManager.addAccountExplicitly(ACCOUNT, null, null)) {
            timber.log.Timber.v("Account initially created, now setting sync interval.");
            SyncScheduler.setSyncInterval(ACCOUNT);
            syncIntervalChanged = true;
        } else {
            timber.log.Timber.v("Could not create account, maybe it already exists.");
        }

        // For example, if the account already exists and setup is complete, no sync is requested
        // and the account is simply returned.
        if (syncIntervalChanged || !setupComplete) {
            SyncScheduler.requestSync(ACCOUNT);
            AppPreferences.markSetupComplete(context);
        }

        return ACCOUNT;
    }
}
