/*
 * Turns rows from the connections-with-lines table into lookups from connection id to line id,
 * line name and line color. createLoader builds the matching loader, and the constructor walks the
 * loaded cursor once. The getters fall back to "-", null or transparent for unknown connections,
 * and a line id starting with "FOOT" marks a walking connection.
 */
package de.dorbefen.pendelbus.world;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import de.dorbefen.pendelbus.provider.PendelbusContract;

import java.util.HashMap;

public class ConnectionMetadata {
    /**
     * All three maps share the connection id from column 1 as their key.
     */
    HashMap<String, String> mLineIds = new HashMap<>();
    HashMap<String, String> mLineNames = new HashMap<>();
    HashMap<String, Integer> mLineColors = new HashMap<>();

    /**
     * Rewinds to before the first row, so the cursor's earlier position does not matter; when a
     * connection id repeats, the later row's values win.
     */
    public ConnectionMetadata(Cursor cursor) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String connectionId = cursor.getString(1);
            mLineIds.put(connectionId, cursor.getString(2));
            mLineNames.put(connectionId, cursor.getString(3));
            mLineColors.put(connectionId, cursor.getInt(4));
        }
    }

    /**
     * Uses the table URI that joins in line data, with the projection whose positions the
     * constructor reads.
     */
    public static android.support.v4.content.Loader<Cursor> createLoader(Context context) {
        return new android.support.v4.content.CursorLoader(context, PendelbusContract.ConnectionsTable.contentUriWithLines,
                ConnectionColumns.projection, null, null, null);
    }

    public boolean hasLine(String connectionId) {
        return mLineIds.containsKey(connectionId);
    }

    public String getLineId(String connectionId) {
        String lineId = mLineIds.get(connectionId);
        // Unknown connections show "-" in place of a line id.
        return lineId == null ? "-" : lineId;
    }

    public String getLineName(String connectionId) {
        // Returns null for an unknown connection, unlike getLineId.
        return mLineNames.get(connectionId);
    }

    public boolean isFootLine(String connectionId) {
        String lineId = mLineIds.get(connectionId);
        // Unknown connections are never counted as walking ones.
        return lineId != null && lineId.startsWith("FOOT");
    }

    public int getLineColor(String connectionId) {
        Integer color = mLineColors.get(connectionId);
        // Unknown connections get a transparent color, so nothing visible is drawn for them.
        return color != null ? color : Color.TRANSPARENT;
    }

    /**
     * The constructor reads indices 1 to 4 by position, so the order here must match.
     */
    private interface ConnectionColumns {
        String[] projection = {
                "_id", // 0
                "connection_id", // 1
                "line_id", // 2
                "line_name", // 3
                "line_color", // 4
                "connection_stops", // 5
        };
    }

    @Override
    public String toString() {
        return "ConnectionMetadata{" +
                "mLineIds=" + mLineIds +
                ", mLineNames=" + mLineNames +
                ", mLineColors=" + mLineColors +
                '}';
    }
}
