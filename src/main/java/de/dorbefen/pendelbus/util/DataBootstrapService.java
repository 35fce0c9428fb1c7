/*
 * Reads the four bundled JSON resources into the same key-to-text map that a sync builds, and
 * imports them with SyncHelper on the IntentService worker thread. The done flag is set only after
 * a successful import, so a failed bootstrap is tried again at the next trigger.
 */
package de.dorbefen.pendelbus.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.io.DataImporter;
import de.dorbefen.pendelbus.sync.SyncHelper;
import timber.log.Timber;

/**
 * Imports the timetable bundled in res/raw on first start, the same way a sync imports it.
 */
public class DataBootstrapService extends IntentService {

    public DataBootstrapService() {
        super("DataBootstrapService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Checked again here because several triggers can queue intents before the first import
        // ends; the queue runs them one after another, so the later ones stop at this line.
        if (AppPreferences.isDataBootstrapDone(context)) {
            return;
        }
        try {
            Map<String, String> dataFiles = new HashMap<>();
            dataFiles.put("stations", DataImporter.readRawResource(context, R.raw.stations));
            dataFiles.put("lines", DataImporter.readRawResource(context, R.raw.lines));
            dataFiles.put("connections", DataImporter.readRawResource(context, R.raw.connections));
            // The keys must be the names SyncHelper looks for. The stored data timestamp is not
            // touched here.
            dataFiles.put("calendar", DataImporter.readRawResource(context, R.raw.calendar));
            new SyncHelper(context).importData(dataFiles);
            AppPreferences.markDataBootstrapDone(context);
            Timber.i("Bundled timetable imported.");
        } catch (Exception e) {
            Timber.e(e, "Importing the bundled timetable failed.");
        }
    }

    public static class BootstrapTrigger {

        /**
         * Starts the service only until the bootstrap has been done once.
         */
        public static void trigger(Context context) {
            if (!AppPreferences.isDataBootstrapDone(context)) {
                context.startService(new Intent(context, DataBootstrapService.class));
            }
        }
    }
}
