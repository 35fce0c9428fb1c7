/*
 * Keeps the start and end of every "noservice" calendar row and answers whether a time falls
 * inside one. Each period includes its start and excludes its end. The last matching period is
 * cached, so repeated checks inside the same period skip the scan.
 */
package de.dorbefen.pendelbus.world;

import android.content.Context;
import android.database.Cursor;

import de.dorbefen.pendelbus.provider.PendelbusContract;

import java.util.ArrayList;

public class NoServicePeriods {
    /**
     * Each entry holds the start and end, in that order, from columns 1 and 2.
     */
    private ArrayList<long[]> periods = new ArrayList<>();
    /**
     * The period matched last, or null after a miss.
     */
    private long[] currentPeriod = null;

    public NoServicePeriods(Cursor cursor) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext())
            periods.add(new long[]{cursor.getLong(1), cursor.getLong(2)});
    }

    /**
     * Keeps only "noservice" calendar rows, ordered by start.
     */
    public static android.support.v4.content.CursorLoader createLoader(Context context) {
        return new android.support.v4.content.CursorLoader(context, PendelbusContract.CalendarTable.contentUri,
                CalendarColumns.projection,
                "calendar_type=?",
                new String[]{"noservice"},
                "calendar_start ASC");
    }

    public boolean containsTime(long time) {
        // Fast path: a hit in the cached period returns without scanning. Example: with [1000,
        // 2000), 1999 matches but 2000 does not.
        if (currentPeriod != null && currentPeriod[0] <= time && time < currentPeriod[1])
            return true;

        currentPeriod = null;
        // Scans in load order and caches the first period that matches; a miss clears the cache.
        for (long[] p : periods)
            if (p[0] <= time && time < p[1]) {
                currentPeriod = p;
                return true;
            }
        return false;
    }

    private interface CalendarColumns {
        String[] projection = {
                "_id", // 0
                "calendar_start", // 1
                "calendar_end", // 2
        };
    }
}
