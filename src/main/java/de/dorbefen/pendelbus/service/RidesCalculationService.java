/*
 * Background entry point for ride calculation: onHandleIntent accepts only the CALCULATE_RIDES
 * action with a data URI and passes that URI to a new RidesRecalculator bound to the service's
 * ContentResolver.
 */
package de.dorbefen.pendelbus.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import timber.log.Timber;

public class RidesCalculationService extends IntentService {

    public RidesCalculationService() {
        super("RidesCalculationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        Timber.d("Received intent for action: %s", action);
        // Other actions and intents without data are dropped without logging anything beyond the
        // action.
        if (!"de.dorbefen.pendelbus.action.CALCULATE_RIDES".equals(action)) {
            return;
        }
        final Uri intentData = intent.getData();
        if (intentData == null) {
            return;
        }
        final RidesRecalculator ridesRecalculator = new RidesRecalculator(getContentResolver());
        ridesRecalculator.recalculate(intentData);
    }
}
