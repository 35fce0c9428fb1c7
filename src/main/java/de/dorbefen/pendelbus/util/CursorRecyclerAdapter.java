/*
 * Adapts a database Cursor to a RecyclerView. Each row is one item, item ids come from the "_id"
 * column, and subclasses fill views in bindView. The adapter attaches a ContentObserver, which
 * forwards changes to onContentChanged, and a DataSetObserver, which sets dataValid and notifies
 * the RecyclerView. dataValid gates counting, ids and binding, so an invalidated cursor looks like
 * an empty list. Filtering goes through CursorFilter, which calls runQuery and then changeCursor,
 * and changeCursor closes the cursor it replaces.
 */
package de.dorbefen.pendelbus.util;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements Filterable, CursorFilter.CursorFilterClient {

    private Cursor cursor;
    private CursorFilter cursorFilter;
    private CursorRecyclerAdapter<VH>.ChangeObserver changeObserver;
    private FilterQueryProvider filterQueryProvider;
    /**
     * True only while a cursor is attached and has not been invalidated. getItemCount, getItemId
     * and onBindViewHolder all check it.
     */
    private boolean dataValid;
    /**
     * Index of "_id" in the current cursor, or -1 when there is no cursor.
     */
    private int rowIdColumn;
    private DataSetObserver dataSetObserver;

    public CursorRecyclerAdapter(Cursor c) {
        setCursor(c);
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Without a FilterQueryProvider the current cursor is returned, so CursorFilter sees no
        // change and swaps nothing.
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }
        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Default text for a filtered row is the cursor object's own toString; subclasses can
        // override it to give row content.
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Called with the cursor already moved to the item's position.
     */
    public abstract void bindView(VH holder, Cursor cursor);

    protected void onContentChanged() {
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the replaced cursor, so callers must not use the old
        // cursor afterwards.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Used by the constructor. It neither unregisters from a previous cursor nor notifies the
     * RecyclerView. A cursor without an "_id" column makes getColumnIndexOrThrow throw.
     */
    void setCursor(Cursor c) {
        final boolean cursorPresent = c != null;
        cursor = c;
        dataValid = cursorPresent;
        rowIdColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        changeObserver = new ChangeObserver();
        dataSetObserver = new NotifyingObserver();
        if (cursorPresent) {
            if (changeObserver != null) {
                c.registerContentObserver(changeObserver);
            }
            if (dataSetObserver != null) {
                c.registerDataSetObserver(dataSetObserver);
            }
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor, including null for null, returns null and notifies nobody,
        // so changeCursor never closes a cursor that is still in use.
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        // Counted while the old cursor is still in place, for the removal reported below.
        final int oldCount = getItemCount();
        if (oldCursor != null) {
            if (changeObserver != null) {
                oldCursor.unregisterContentObserver(changeObserver);
            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }

        this.cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) {
                newCursor.registerContentObserver(changeObserver);
            }
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }
            // The new cursor must have an "_id" column, or getColumnIndexOrThrow throws.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, oldCount);
        }
        // The caller now owns the old cursor and decides whether to close it.
        return oldCursor;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused after that.
        if (cursorFilter == null) {
            cursorFilter = new CursorFilter(this);
        }

        return cursorFilter;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid data or the position cannot be reached.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // moveToPosition fails for positions outside 0 to count - 1.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(holder, cursor);
    }

    private class ChangeObserver extends ContentObserver {

        public ChangeObserver() {
            // The Handler is tied to the looper of the thread that creates the adapter. onChange
            // runs on that thread, and that thread must have a looper.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class NotifyingObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The cursor delivers valid data again, so the whole list is refreshed.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // While invalid, getItemCount returns 0 and onBindViewHolder throws, so the rows are
            // counted before.
            final int count = getItemCount();
            dataValid = false;
            notifyItemRangeRemoved(0, count);
        }
    }
}
