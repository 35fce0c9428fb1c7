/*
 * Turns a map of data-file names to JSON text into one ContentProvider batch, then repairs
 * everything that depends on the connections. SyncAdapter and DataBootstrapService both call
 * importData with the keys stations, lines, connections and calendar. Any other key is only
 * notified, not imported. The stored data timestamp is the server's Last-Modified text, which is
 * read and written here on behalf of SyncAdapter.
 */
package de.dorbefen.pendelbus.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import de.dorbefen.pendelbus.alarm.RideAlarmScheduler;
import de.dorbefen.pendelbus.io.CalendarImporter;
import de.dorbefen.pendelbus.io.ConnectionImporter;
import de.dorbefen.pendelbus.io.LineImporter;
import de.dorbefen.pendelbus.io.StationImporter;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.world.ReminderSync;
import de.dorbefen.pendelbus.world.WorldHolder;
import timber.log.Timber;

/**
 * Imports timetable data files, shared by the bundled bootstrap and the sync with the server.
 */
public class SyncHelper {

    /**
     * Holds the server's Last-Modified header text verbatim; getDataTimestamp returns null while
     * none is stored.
     */
    private static final String PREF_DATA_TIMESTAMP = "pref_data_timestamp";

    private final Context context;

    public SyncHelper(Context context) {
        this.context = context;
    }

    public static String getDataTimestamp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DATA_TIMESTAMP, null);
    }

    public static void setDataTimestamp(Context context, String timestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_DATA_TIMESTAMP, timestamp).apply();
    }

    /**
     * The next sync then fetches everything.
     */
    public static void resetDataTimestamp(Context context) {
        // Removing the key makes getDataTimestamp return null, so SyncAdapter sends no
        // If-Modified-Since header.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_DATA_TIMESTAMP).apply();
    }

    /**
     * Each data file, keyed "stations", "lines", "connections" or "calendar", goes to its importer;
     * all operations are applied in one batch. When the connections changed, the stored results
     * and their reminders are dropped, the world model is rebuilt and the reminders are restored
     * onto the new rides. Observers of each imported table are notified at the end.
     */
    public void importData(Map<String, String> dataFiles)
            throws RemoteException, OperationApplicationException {
        ContentResolver resolver = context.getContentResolver();
        // Created before the batch and the deletes, and used only after them, to put reminders
        // back onto the rebuilt rides.
        ReminderSync reminderSync = new ReminderSync(context, PendelbusContract.RemindersTable.contentUri);
        JsonParser parser = new JsonParser();

        StationImporter stationImporter = new StationImporter(context);
        LineImporter lineImporter = new LineImporter(context);
        ConnectionImporter connectionImporter = new ConnectionImporter(context);
        CalendarImporter calendarImporter = new CalendarImporter(context);

        // Every importer appends to this one list, so all tables change in a single applyBatch
        // call.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        if (dataFiles.containsKey("stations")) {
            stationImporter.readJson(parser.parse(dataFiles.get("stations")));
            stationImporter.buildOperations(batch);
        }
        if (dataFiles.containsKey("lines")) {
            lineImporter.readJson(parser.parse(dataFiles.get("lines")));
            lineImporter.buildOperations(batch);
        }
        // Stations are handled before connections because the connection importer is given the
        // station list read from this same map.
        if (dataFiles.containsKey("connections")) {
            connectionImporter.setStations(stationImporter.getStations());
            connectionImporter.readJson(parser.parse(dataFiles.get("connections")));
            connectionImporter.buildOperations(batch);
        }
        if (dataFiles.containsKey("calendar")) {
            calendarImporter.readJson(parser.parse(dataFiles.get("calendar")));
            calendarImporter.buildOperations(batch);
        }
        // A failure here is thrown to the caller, so nothing after this line runs and no observer
        // is notified.
        resolver.applyBatch("de.dorbefen.pendelbus.provider", batch);
        Timber.d("Applied %d operations.", batch.size());

        // Only the connection importer's change flag leads here; changes to stations, lines or the
        // calendar alone keep the stored results and reminders.
        if (connectionImporter.hasChanges()) {
            resolver.delete(PendelbusContract.asSyncAdapter(PendelbusContract.RemindersTable.contentUri), null, null);
            resolver.delete(PendelbusContract.asSyncAdapter(PendelbusContract.ResultsTable.contentUri), null, null);
            WorldHolder.reset();
            reminderSync.restoreMissing();
            resolver.notifyChange(PendelbusContract.ResultsTable.contentUri, null);
            RideAlarmScheduler.updateAlarm(context, false);
        }
        // Sync-adapter writes notify no one, so the open screens hear of each imported table here.
        for (String table : dataFiles.keySet()) {
            // Each key becomes a path segment under the contract's base URI, so "lines" notifies
            // contentUri/lines; keys must therefore match the provider's table paths. Keys that no
            // importer handled are notified too.
            resolver.notifyChange(PendelbusContract.contentUri.buildUpon().appendPath(table).build(), null);
        }
    }
}
