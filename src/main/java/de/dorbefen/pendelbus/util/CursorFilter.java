/*
 * Runs text filtering for a cursor-backed adapter through Android's Filter base class, which calls
 * performFiltering on a worker thread and publishResults on the UI thread. The client supplies the
 * cursor for a constraint, its current cursor, the text of a result row, and the way to install a
 * new cursor. A result that is null, or the same as the current cursor, leaves the client
 * unchanged.
 */
package de.dorbefen.pendelbus.util;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    CursorFilterClient client;

    CursorFilter(CursorFilterClient client) {
        this.client = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return client.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = client.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
        } else {
            // A null cursor is reported as zero results, and values stays null.
            results.count = 0;
            cursor = null;
        }
        results.values = cursor;
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = client.getCursor();

        // Skipped when the query gave nothing or returned the cursor already installed, so the
        // adapter keeps what it has.
        if (results.values != null && results.values != oldCursor) {
            client.changeCursor((Cursor) results.values);
        }
    }

    interface CursorFilterClient {
        Cursor getCursor();

        Cursor runQuery(CharSequence constraint);

        CharSequence convertToString(Cursor cursor);

        void changeCursor(Cursor cursor);
    }
}
