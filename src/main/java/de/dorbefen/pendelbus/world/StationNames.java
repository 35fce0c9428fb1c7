/*
 * Loads every station row from the content provider into in-memory maps keyed by station id. These
 * maps hold the full name, a display name and an image URL. load runs the query synchronously and
 * copies the rows. The cursor can be closed right after the constructor has finished.
 */
package de.dorbefen.pendelbus.world;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import de.dorbefen.pendelbus.provider.PendelbusContract;

import java.util.HashMap;

public class StationNames {

    private HashMap<String, String> names = new HashMap<>();
    private HashMap<String, String> displayNames = new HashMap<>();
    private HashMap<String, String> imageUrls = new HashMap<>();

    /**
     * Rewinds before reading, so every row is read wherever the cursor was left. Column indexes 1
     * to 4 follow the order of PROJECTION. If a station id repeats, the last row wins.
     */
    public StationNames(Cursor cursor) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String stationId = cursor.getString(1);
            String stationName = cursor.getString(2);
            String stationAbbrName = cursor.getString(3);
            String stationImageUrl = cursor.getString(4);

            names.put(stationId, stationName);
            // An empty or null abbreviation falls back to the full name.
            displayNames.put(stationId, TextUtils.isEmpty(stationAbbrName) ? stationName : stationAbbrName);
            imageUrls.put(stationId, stationImageUrl);
        }
    }

    /**
     * loadInBackground runs the query on the calling thread. The result is null when the provider
     * returns no cursor.
     */
    public static StationNames load(Context context) {
        CursorLoader loader = createCursorLoader(context);
        Cursor cursor = loader.loadInBackground();
        StationNames names = null;
        if (cursor != null) {
            names = new StationNames(cursor);
            cursor.close();
        }
        return names;
    }

    public static CursorLoader createCursorLoader(Context context) {
        return new CursorLoader(context,
                PendelbusContract.StationsTable.contentUri,
                StationColumns.PROJECTION,
                null,
                null,
                null);
    }

    public String getName(String stationId) {
        return names.get(stationId);
    }

    public boolean isEmpty() {
        return names.isEmpty();
    }

    public String getImageUrl(String stationId) {
        return imageUrls.get(stationId);
    }

    private interface StationColumns {
        /**
         * The order here must match the column indexes read in the constructor.
         */
        String[] PROJECTION = new String[]{
                "_id",
                "station_id",
                "station_name",
                "station_abbr_name",
                "station_image_url",
        };
    }
}
