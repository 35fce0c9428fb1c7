/*
 * Reads stations from JSON, numbers them in input order, and builds a batch that brings the
 * stations table in line with them using stored import hashes. When the hash query returns null,
 * the run is full: one delete of the whole table, then an insert for every station. Otherwise
 * unchanged stations are skipped, changed ones updated, new ones inserted, and stored ids missing
 * from the input deleted. After readJson, getStations exposes the same map, which
 * ConnectionImporter.setStations can take for stop-name checks.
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

import de.dorbefen.pendelbus.io.model.Station;
import de.dorbefen.pendelbus.provider.PendelbusContract.StationsTable;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Import stop data into the <code>stations</code> table.
 */
public class StationImporter extends DataImporter {

    /**
     * Stations keyed by id; a later JSON element with the same id replaces the earlier one.
     */
    private HashMap<String, Station> stations = new HashMap<>();

    /**
     * Next order value; it keeps counting across readJson calls on this instance.
     */
    private int orderCounter = 0;

    public StationImporter(Context context) {
        super(context);
    }

    private void addDeleteOperation(String stationId,
                                    ArrayList<ContentProviderOperation> operations) {
        Uri uri = asSyncAdapter(StationsTable.buildUriForId(stationId));
        ContentProviderOperation op = newDelete(uri).build();
        operations.add(op);
    }

    /**
     * newRow picks an insert on the table URI or an update on the row URI; order and the hash are
     * written along with the station's own fields.
     */
    private void addWriteOperation(boolean newRow, Station station,
                                   ArrayList<ContentProviderOperation> operations) {

        Uri stationTableUri = asSyncAdapter(StationsTable.contentUri);
        Uri uri = asSyncAdapter(StationsTable.buildUriForId(station.id));
        Builder builder;
        if (newRow) {
            builder = newInsert(stationTableUri);
        } else {
            builder = newUpdate(uri);
        }

        builder.withValue("updated", System.currentTimeMillis())
                .withValue("station_id", station.id)
                .withValue("station_order", station.order)
                .withValue("station_name", station.name)
                .withValue("station_abbr_name", station.abbrName)
                .withValue("station_image_url", station.imageUrl)
                .withValue("station_map_x", station.mapX)
                .withValue("station_map_y", station.mapY)
                .withValue("station_marker_latitude",
                        station.latitude)
                .withValue("station_marker_longitude",
                        station.longitude)
                .withValue("station_extras", station.extras)
                .withValue("station_import_hash_code",
                        station.getImportHashcode());

        ContentProviderOperation op = builder.build();
        operations.add(op);
    }

    /**
     * Returns the stored id-to-hash map, or null for a null cursor or no rows; null makes
     * buildOperations do a full update.
     */
    private HashMap<String, String> queryImportHashCodes() {
        Uri uri = asSyncAdapter(StationsTable.contentUri);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor =
                resolver.query(uri, StationColumns.PROJECTION, null, null, null);
        if (cursor == null) {
            Timber.e("Error querying stations hash codes (got null cursor)");
            return null;
        }
        if (cursor.getCount() < 1) {
            Timber.i("Error querying stations hash codes (no records returned)");
            cursor.close();
            return null;
        }
        HashMap<String, String> importHashCodes = new HashMap<>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(StationColumns.STATION_ID);
            String importHashCode =
                    cursor.getString(StationColumns.STATION_IMPORT_HASH_CODE);
            // A null stored hash becomes "", so the equals call in buildOperations cannot throw on
            // it.
            if (importHashCode == null)
                importHashCode = "";
            importHashCodes.put(id, importHashCode);
        }
        cursor.close();
        return importHashCodes;
    }

    @Override
    public void readJson(JsonElement json) {
        Gson gson = new Gson();
        for (Station s : gson.fromJson(json, Station[].class)) {
            // order records input position, 0, 1, 2 and so on. A duplicate id replaces the earlier
            // station with its own later order, which leaves a gap in the stored sequence.
            s.order = orderCounter++;
            stations.put(s.id, s);
            Timber.d("%s", s);
        }
    }

    /* (non-Javadoc)
     * @see de.dorbefen.pendelbus.io.DataImporter#buildOperations(java.util.ArrayList)
     */
    @Override
    public void buildOperations(ArrayList<ContentProviderOperation> operations) {
        Uri uri = asSyncAdapter(StationsTable.contentUri);

        HashMap<String, String> queryHashCodes = queryImportHashCodes();
        HashSet<String> processedIds = new HashSet<>();

        boolean incremental = queryHashCodes != null && queryHashCodes.size() > 0;
        if (incremental) {
            Timber.d("Doing incremental update for stations.");
        } else {
            Timber.d("Doing FULL (non incremental) update for stations.");
            operations.add(newDelete(uri).build());
        }

        int countUpdated = 0;
        for (Station station : stations.values()) {
            String importHashCode = station.getImportHashcode();

            // In a full run contentEqual is always false, so every station is written;
            // incrementally, it is true only for a stored id with an equal hash.
            boolean contentEqual =
                    incremental && queryHashCodes.containsKey(station.id)
                            && queryHashCodes.get(station.id).equals(importHashCode);
            processedIds.add(station.id);

            if (contentEqual) {
                continue;
            }

            countUpdated++;
            // Insert when the run is full or the id is new, update otherwise. Example: stored
            // {S1:h1}, input S1 with hash h1 is skipped above, and input S2 is inserted here.
            addWriteOperation(
                    !incremental || !queryHashCodes.containsKey(station.id),
                    station, operations);
        }

        int countRemoved = 0;
        // Only ids that are stored but never seen in the input are deleted; ids were marked
        // processed before the skip check.
        if (incremental) {
            for (String id : queryHashCodes.keySet()) {
                if (processedIds.contains(id)) {
                    continue;
                }
                countRemoved++;
                addDeleteOperation(id, operations);
            }
        }

        Timber.d("Stations: %s update. %d to update, %d to delete. New total: %d",
                incremental ? "INCREMENTAL" : "FULL", countUpdated,
                countRemoved, stations.size());
    }

    /**
     * Returns the field itself, not a copy, so changes made through it affect this importer.
     */
    public HashMap<String, Station> getStations() {
        return stations;
    }

    /**
     * Indexes match positions in PROJECTION: 0 is _ID, 1 the station id, 2 the stored hash.
     */
    private interface StationColumns {
        String[] PROJECTION = {BaseColumns._ID,
                "station_id", "station_import_hash_code"};

        int STATION_ID = 1;
        int STATION_IMPORT_HASH_CODE = 2;
    }
}
