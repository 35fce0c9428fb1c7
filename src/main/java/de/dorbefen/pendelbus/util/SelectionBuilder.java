package de.dorbefen.pendelbus.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * A {@code SQLiteDatabase.query()} selection statement builder class that helps build selection statements by adding one selection at a time, joined with {@code AND}. This
 * class also allows you to specify a {@link #projectionMap} which will map simple column names to fully qualified column names.
 */
public class SelectionBuilder {

    private String tableName = null;

    private HashMap<String, String> projectionMap = new HashMap<>();

    private StringBuilder selection = new StringBuilder();

    private ArrayList<String> selectionArgs = new ArrayList<>();

    private String groupBy = null;

    private String having = null;

    /**
     * Rewrites the caller's array in place. Names without a mapping are left as they are.
     */
    private void applyProjectionMap(String[] projection) {
        for (int i = 0; i < projection.length; i++) {
            String p = projectionMap.get(projection[i]);
            if (p != null) {
                projection[i] = p;
            }
        }
    }

    /**
     * Every execution needs a table set first through table() or tableWithArgs().
     */
    private void checkTable() {
        if (tableName == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    public int delete(SQLiteDatabase db) {
        checkTable();
        timber.log.Timber.v("delete() %s", this);
        // With no where() clauses the selection is empty, so the statement applies to every row of
        // the table.
        return db.delete(tableName, getSelection(), getSelectionArgs());
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        checkTable();
        timber.log.Timber.v("update() %s", this);
        return db.update(tableName, values, getSelection(), getSelectionArgs());
    }

    /**
     * Execute a {@code SELECT} query with the currently constructed parameters.
     *
     * @param db        Database to execute the query on.
     * @param distinct  If {@code true}, enables the use of the keyword {@code DISTINCT}.
     * @param columns   Return value projection. List of columns to return.
     * @param sortOrder How to order the rows, formatted as an SQL {@code ORDER BY} clause (excluding the {@code ORDER BY} itself). Passing {@code null} will use the default sort order, which may be unordered.
     * @param limit     Limits the number of rows returned by the query, formatted as {@code LIMIT} clause.
     * @return A {@link Cursor} pointing at the matching rows.
     */
    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String sortOrder, String limit) {
        checkTable();
        if (columns != null) {
            applyProjectionMap(columns);
        }
        return db.query(distinct, tableName, columns, getSelection(), getSelectionArgs(), groupBy, having, sortOrder, limit);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, false, columns, orderBy, null);
    }

    public SelectionBuilder table(String table) {
        tableName = table;
        return this;
    }

    public SelectionBuilder mapColumn(String column, String table) {
        // For example, mapColumn("_id", "stops") turns a projected "_id" into "stops._id". Mapping
        // the same column again replaces the earlier entry.
        projectionMap.put(column, table + "." + column);
        return this;
    }

    /**
     * Append {@code selection} to the selection statement, joined to any earlier selection with {@code AND}.
     * <p/>
     * {@code selection} MUST contain an {@code '?'} character for every element in {@code selectionArgs}. Otherwise, the query will break with some consequences at execution time.
     *
     * @param selection     An existing selection statement (without keyword {@code WHERE}) or {@code null}.
     * @param selectionArgs Optional arguments referred by {@code selection}.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if ((selectionArgs != null) && (selectionArgs.length > 0)) {
                // Arguments without a clause would have no '?' to bind to, so they are rejected.
                throw new IllegalArgumentException("Valid selection required when including arguments=");
            }

            // Shortcut when clause is empty
            return this;
        }

        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from spreading across the AND. For example,
        // "a=? OR b=?" then "c=?" gives "(a=? OR b=?) AND (c=?)".
        this.selection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // Arguments are appended in call order, which matches the order of the '?' marks in
            // the joined string.
            Collections.addAll(this.selectionArgs, selectionArgs);
        }

        return this;
    }

    public String getSelection() {
        return selection.toString();
    }

    // Replaces each '?' in the table expression with the matching argument in double quotes.
    public SelectionBuilder tableWithArgs(String table, String... args) {
        if (args != null && args.length > 0) {
            // The limit args.length + 1 splits only at the first args.length '?' marks; any later
            // '?' stays in the last piece. Example: ("t WHERE x=?", "a\"b") gives t WHERE
            // x="a""b".
            String[] words = table.split("[?]", args.length + 1);
            StringBuilder quoted = new StringBuilder(words[0]);
            for (int i = 1; i < words.length; i++) {
                quoted.append('"');
                // Embedded double quotes are doubled so they stay inside the quoted value.
                quoted.append(args[i - 1].replace("\"", "\"\""));
                quoted.append('"');
                quoted.append(words[i]);
            }

            tableName = quoted.toString();
        } else {
            tableName = table;
        }
        return this;
    }

    public String[] getSelectionArgs() {
        // Builds a new array on every call.
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    @Override
    public String toString() {
        return "SelectionBuilder[table=" + tableName + ", selection=" + getSelection() + ", selectionArgs=" + Arrays.toString(getSelectionArgs()) + "projectionMap = " + projectionMap + " ]";
    }
}
