/*
 * Reads lines from JSON, assigns each a display color, and builds a batch that brings the lines
 * table in line with them using stored import hashes. When the hash query returns null, the run is
 * full: one delete of the whole table, then an insert for every line. Otherwise unchanged lines
 * are skipped, changed ones updated, new ones inserted, and stored ids missing from the input
 * deleted. readJson must come before buildOperations, which works only on the lines map.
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
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.io.model.Line;
import de.dorbefen.pendelbus.provider.PendelbusContract.LinesTable;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Import data into the <code>lines</code> table.
 */
public class LineImporter extends DataImporter {

    /**
     * Lines keyed by id; a later JSON element with the same id replaces the earlier one.
     */
    private HashMap<String, Line> lines = new HashMap<>();

    /**
     * Fallback color, resolved once in the constructor from the app resources.
     */
    private final int defaultColor;

    public LineImporter(Context context) {
        super(context);
        defaultColor = ContextCompat.getColor(context, R.color.default_line_color);
    }

    private void addDeleteOperation(String lineId,
                                    ArrayList<ContentProviderOperation> operations) {
        Uri uri = asSyncAdapter(LinesTable.buildUriForId(lineId));
        ContentProviderOperation op = newDelete(uri).build();
        operations.add(op);
    }

    /**
     * newRow picks an insert on the table URI or an update on the row URI; the stored hash lets
     * the next run skip this line if it is unchanged.
     */
    private void addWriteOperation(boolean newRow, Line l,
                                   ArrayList<ContentProviderOperation> operations) {

        Uri tableUri = asSyncAdapter(LinesTable.contentUri);
        Uri uri = asSyncAdapter(LinesTable.buildUriForId(l.id));
        Builder builder;
        if (newRow) {
            builder = newInsert(tableUri);
        } else {
            builder = newUpdate(uri);
        }

        builder.withValue("updated", System.currentTimeMillis())
                .withValue("line_id", l.id)
                .withValue("line_name", l.name)
                .withValue("line_color", l.get_color())
                .withValue("line_last_change", l.lastChange)
                .withValue("line_import_hash_code", l.getImportHashCode());

        ContentProviderOperation op = builder.build();
        operations.add(op);
    }

    /**
     * Starts from defaultColor and replaces it only when the color string is non-empty and
     * Color.parseColor accepts it; an IllegalArgumentException keeps the default. The method
     * returns true in every case.
     */
    private boolean applyColor(Line l) {
        int color = defaultColor;
        try {
            if (!TextUtils.isEmpty(l.color))
                color = Color.parseColor(l.color);
        } catch (IllegalArgumentException e) {
            Timber.d("Ignoring invalid formatted line color: %s", l.color);
        }
        l.set_color(color);

        return true;
    }

    /**
     * Returns the stored id-to-hash map, or null for a null cursor or no rows; null makes
     * buildOperations do a full update.
     */
    private HashMap<String, String> queryImportHashCodes() {
        Uri uri = asSyncAdapter(LinesTable.contentUri);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, LineColumns.PROJECTION, null, null, null);
        if (cursor == null) {
            Timber.e("Error querying lines hash codes (got null cursor)");
            return null;
        }
        if (cursor.getCount() < 1) {
            Timber.i("Error querying lines hash codes (no records returned)");
            cursor.close();
            return null;
        }
        HashMap<String, String> importHashCodes = new HashMap<>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(LineColumns.LINE_ID);
            String importHashCode = cursor
                    .getString(LineColumns.LINE_IMPORT_HASH_CODE);
            // A null stored hash becomes "", so the later equals call on the map value cannot
            // throw.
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
        for (Line l : gson.fromJson(json, Line[].class)) {
            if (applyColor(l)) {
                lines.put(l.id, l);
                Timber.d("%s", l);
            } else {
                Timber.e("Error validating data for line %s. Will be skipped.", l.id);
            }
        }
    }

    /* (non-Javadoc)
     * @see de.dorbefen.pendelbus.io.DataImporter#buildOperations(java.util.ArrayList)
     */
    @Override
    public void buildOperations(ArrayList<ContentProviderOperation> operations) {
        Uri uri = asSyncAdapter(LinesTable.contentUri);

        HashMap<String, String> queryHashCodes = queryImportHashCodes();
        HashSet<String> processedIds = new HashSet<>();

        boolean incremental = queryHashCodes != null && queryHashCodes.size() > 0;
        if (incremental) {
            Timber.d("Doing incremental update for lines.");
        } else {
            Timber.d("Doing FULL (non incremental) update for lines.");
            operations.add(newDelete(uri).build());
        }

        int countUpdated = 0;
        for (Line l : lines.values()) {
            String importHashCode = l.getImportHashCode();

            // sameContent is false for every line in a full run, so each line is written. In an
            // incremental run it is true only when the id is stored with an equal hash.
            boolean sameContent = incremental
                    && queryHashCodes.containsKey(l.id)
                    && queryHashCodes.get(l.id).equals(importHashCode);
            processedIds.add(l.id);

            if (sameContent) {
                continue;
            }

            countUpdated++;
            // Insert when the run is full or the id is not stored yet, update otherwise. Example:
            // stored {A:h1}, input A with hash h2 gives an update, and input B gives an insert.
            addWriteOperation(!incremental || !queryHashCodes.containsKey(l.id),
                    l, operations);
        }

        int countRemoved = 0;
        // Each id was added to processedIds before the skip check, so only stored ids absent from
        // the input reach the delete.
        if (incremental) {
            for (String id : queryHashCodes.keySet()) {
                if (processedIds.contains(id)) {
                    continue;
                }
                countRemoved++;
                addDeleteOperation(id, operations);
            }
        }

        Timber.d("Lines: %s update. %d to update, %d to delete. New total: %d",
                incremental ? "INCREMENTAL" : "FULL", countUpdated,
                countRemoved, lines.size());
    }

    /**
     * Indexes match positions in PROJECTION: 0 is _ID, 1 the line id, 2 the stored hash.
     */
    private interface LineColumns {
        String[] PROJECTION = {
                BaseColumns._ID, "line_id", "line_import_hash_code"
        };

        int LINE_ID = 1;
        int LINE_IMPORT_HASH_CODE = 2;
    }

}
