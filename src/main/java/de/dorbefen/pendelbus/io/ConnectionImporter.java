/*
 * Reads connections from JSON, keyed by id, and builds a batch that brings the connections table
 * in line with them. buildOperations first loads the stored id-to-hash map. If that map is empty,
 * the run is full: one delete of the whole table, then an insert for every connection. Otherwise
 * it is incremental: rows whose stored hash matches are left alone, changed rows get an update,
 * new ids an insert, and stored ids absent from the input a delete. setStations is expected before
 * buildOperations so stop names can be checked, and hasChanges reports the result of the last
 * buildOperations.
 */
package de.dorbefen.pendelbus.io;

import static android.content.ContentProviderOperation.newDelete;
import static android.content.ContentProviderOperation.newInsert;
import static android.content.ContentProviderOperation.newUpdate;
import static de.dorbefen.pendelbus.provider.PendelbusContract.asSyncAdapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.io.model.Connection;
import de.dorbefen.pendelbus.io.model.Station;
import de.dorbefen.pendelbus.provider.PendelbusContract.ConnectionsTable;

import timber.log.Timber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Import data into the <code>connection</code> table.
 */
public class ConnectionImporter extends DataImporter {

    /**
     * Reads a yyyy-MM-dd string as the start of that day in the app time zone; the static instance
     * is shared by every importer of this class.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(AppTimeZone.timeZone);
    }

    /**
     * Connections keyed by id; a later JSON element with the same id replaces the earlier one.
     */
    private HashMap<String, Connection> connections = new HashMap<>();

    /**
     * Station map from setStations, used only to warn about unknown stop names; while it is null,
     * each write logs an error and skips the check.
     */
    private HashMap<String, Station> stations = null;

    /**
     * Result of the last buildOperations call, false before the first one.
     */
    private boolean changed = false;

    public ConnectionImporter(Context context) {
        super(context);
    }

    private long parseDate(String validString) throws ParseException {
        return DATE_FORMAT.parse(validString).getTime();
    }

    /**
     * Only dates that are present are parsed; an absent one leaves its timestamp field unchanged.
     * A malformed date throws ImportException, which readJson catches, so that connection is
     * skipped.
     */
    private void parseValidDates(Connection c) {
        if (c.validFrom != null) {
            try {
                c._validFromTimestamp = parseDate(c.validFrom);
            } catch (ParseException e) {
                throw new ImportException("Invalid valid from date "
                        + c.validFrom + ".");
            }
        }

        if (c.validTo != null) {
            try {
                c._validToTimestamp = parseDate(c.validTo);
            } catch (ParseException e) {
                throw new ImportException("Invalid valid to date " + c.validTo
                        + ".");
            }
        }
    }

    /**
     * Deletes only the row addressed by the connection id URI.
     */
    private void addDeleteOperation(String connectionId,
                                    ArrayList<ContentProviderOperation> operations) {
        Uri uri =
                asSyncAdapter(ConnectionsTable.buildUriForId(connectionId));
        ContentProviderOperation op = newDelete(uri).build();
        operations.add(op);
    }

    /**
     * newRow chooses an insert on the table URI or an update on the row URI. importHashCode is
     * stored with the row so the next run can recognise it as unchanged.
     */
    private void addWriteOperation(boolean newRow, String importHashCode,
                                   Connection c, ArrayList<ContentProviderOperation> operations) {

        Uri connectionTableUri = asSyncAdapter(ConnectionsTable.contentUri);
        Uri uri = asSyncAdapter(ConnectionsTable.buildUriForId(c.id));
        Builder builder;
        if (newRow) {
            builder = newInsert(connectionTableUri);
        } else {
            builder = newUpdate(uri);
        }

        // A leading "*" on a stop name is stripped before the lookup. An unknown name only logs a
        // warning; the connection is still written.
        if (stations != null) {
            for (String name : c.stops) {
                if (name.startsWith("*")) {
                    name = name.substring(1);
                }
                if (!stations.containsKey(name)) {
                    Timber.w("Unknown station ID %s in connection %s.", name, c.id);
                }
            }
        } else {
            Timber.e("Can't work on stations -- station map is null.");
        }

        // "updated" is the wall-clock time when the operation is built, not when the batch is
        // applied.
        builder.withValue("updated", System.currentTimeMillis())
                .withValue("connection_id", c.id)
                .withValue("connection_valid_from",
                        c._validFromTimestamp)
                .withValue("connection_valid_to",
                        c._validToTimestamp)
                .withValue("connection_line_id", c.lineId)
                .withValue("connection_stops", c.makeStopsString())
                .withValue("connection_time_table",
                        c.makeTimeTableString())
                .withValue("connection_exceptions",
                        c.makeExceptionsString())
                .withValue("connection_import_hash_code",
                        importHashCode);

        ContentProviderOperation op = builder.build();
        operations.add(op);
    }

    /**
     * Returns the stored id-to-hash map. A null cursor or an empty result gives an empty map,
     * which buildOperations treats as a signal to do a full update.
     */
    private Map<String, String> queryImportHashCodes() {
        Uri uri = asSyncAdapter(ConnectionsTable.contentUri);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor =
                resolver.query(uri, ConnectionColumns.PROJECTION, null, null,
                        null);
        if (cursor == null) {
            Timber.e("Error querying connections hash codes (got null cursor)");
        } else if (cursor.getCount() < 1) {
            Timber.i("Error querying connections hash codes (no records returned)");
            cursor.close();
        } else {
            Map<String, String> importHashCodes = new HashMap<>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(ConnectionColumns.CONNECTION_ID);
                String importHashCode =
                        cursor.getString(ConnectionColumns.CONNECTION_IMPORT_HASH_CODE);
                // A null stored hash becomes "", so the equals check in buildOperations never sees
                // null and marks the row as changed unless the new hash is also "".
                if (importHashCode == null)
                    importHashCode = "";
                importHashCodes.put(id, importHashCode);
            }
            cursor.close();
            return importHashCodes;
        }
        return Collections.emptyMap();
    }

    @Override
    public void readJson(JsonElement json) {
        Gson gson = new Gson();
        for (Connection c : gson.fromJson(json, Connection[].class)) {
            // basicPreparation and parseValidDates run before put, so a connection that fails
            // either one is never stored.
            try {
                c.basicPreparation();
                parseValidDates(c);
                connections.put(c.id, c);
                Timber.d("%s", c);
            } catch (Exception e) {
                Timber.e("Skipping connection %s: %s", c.id, e.getMessage());
            }
        }
    }

    /* (non-Javadoc)
     * @see de.dorbefen.pendelbus.io.DataImporter#buildOperations(java.util.ArrayList)
     */
    @Override
    public void buildOperations(ArrayList<ContentProviderOperation> operations) {
        Uri uri = asSyncAdapter(ConnectionsTable.contentUri);

        Map<String, String> queryHashCodes = queryImportHashCodes();
        HashSet<String> processedIds = new HashSet<>();
        // Example: stored {A:h1, B:h2}, input A with hash h1 plus a new C. A is unchanged and only
        // marked processed, C gets an insert, and B, never processed, gets a delete below.
        boolean incremental = !queryHashCodes.isEmpty();
        if (incremental) {
            Timber.d("Doing incremental update for connections.");
        } else {
            Timber.d("Doing full update for connections.");
            operations.add(newDelete(uri).build());
        }

        int countUpdated = 0;
        for (Connection c : connections.values()) {
            String importHashCode = c.getImportHashcode();
            boolean newRow = !queryHashCodes.containsKey(c.id);
            boolean updated =
                    newRow || !importHashCode.equals(queryHashCodes.get(c.id));
            if (updated) {
                try {
                    // fullPreparation runs only for connections that will be written. If it
                    // throws, the id is not added to processedIds, so in an incremental run its
                    // existing stored row is deleted below.
                    c.fullPreparation();
                    processedIds.add(c.id);
                    addWriteOperation(newRow, importHashCode, c,
                            operations);
                    countUpdated++;
                } catch (Exception e) {
                    Timber.e("Skipping connection %s: %s", c.id, e.getMessage());
                }
            } else {
                processedIds.add(c.id);
            }
        }

        int countDeleted = 0;
        if (incremental) {
            for (String id : queryHashCodes.keySet()) {
                if (!processedIds.contains(id)) {
                    addDeleteOperation(id, operations);
                    countDeleted++;
                }
            }
        }
        // A full run always counts as a change, even with no connections; an incremental run
        // counts only when something is written or deleted.
        changed = !incremental || countUpdated + countDeleted > 0;
        Timber.d("Connections: %s update. %d to update, %d to delete. New total: %d.",
                incremental ? "INCREMENTAL" : "FULL", countUpdated,
                countDeleted, connections.size());
    }

    public void setStations(HashMap<String, Station> stations) {
        this.stations = stations;
    }

    @Override
    public boolean hasChanges() {
        return changed;
    }

    /**
     * Indexes match positions in PROJECTION: 0 is _ID, 1 the connection id, 2 the stored hash.
     */
    private interface ConnectionColumns {
        String[] PROJECTION = {BaseColumns._ID, "connection_id",
                "connection_import_hash_code"};
        int CONNECTION_ID = 1;
        int CONNECTION_IMPORT_HASH_CODE = 2;
    }

}
