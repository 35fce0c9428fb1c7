/*
 * Exposes the app's SQLite tables for stations, lines, connections, results, reminders and
 * calendar entries through content URIs. Each call matches its URI to an integer code and turns
 * the code into a SelectionBuilder that names a table or join, plus a where clause. It then adds
 * the caller's selection and runs the statement on the database from the current helper. Queries
 * use createQueryBuilder, which also offers joined views, while update and delete use
 * createWriteQueryBuilder on plain tables. After a write, observers of the URI are notified unless
 * the URI is marked as coming from a sync adapter. Inserting or deleting a single reminder also
 * notifies the results URI.
 */
package de.dorbefen.pendelbus.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import timber.log.Timber;
import de.dorbefen.pendelbus.model.Weekdays;
import de.dorbefen.pendelbus.provider.PendelbusContract.CalendarTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.ConnectionsTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.LinesTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.RemindersTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.ResultsTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.StationsTable;
import de.dorbefen.pendelbus.service.RideCalculatorFactory;
import de.dorbefen.pendelbus.util.DateFormats;
import de.dorbefen.pendelbus.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Pendelbus application ContentProvider.
 */
public class PendelbusProvider extends ContentProvider {

    /**
     * Created in onCreate and replaced by resetDatabase. Every operation takes its database from
     * whichever helper is current.
     */
    private PendelbusDatabaseHelper dbHelper;

    /**
     * Codes are grouped by table: 1xx stations, 2xx lines, 3xx connections, 5xx results, 6xx
     * reminders and 7xx calendar. In each group, x00 is the collection URI.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // # matches only a segment of digits, while * matches any single segment.
        matcher.addURI("de.dorbefen.pendelbus.provider", "stations", 100);
        matcher.addURI("de.dorbefen.pendelbus.provider", "stations/*", 101);

        matcher.addURI("de.dorbefen.pendelbus.provider", "lines", 200);
        matcher.addURI("de.dorbefen.pendelbus.provider", "lines/*", 201);

        matcher.addURI("de.dorbefen.pendelbus.provider", "connections", 300);
        matcher.addURI("de.dorbefen.pendelbus.provider", "connections/with_lines", 302);
        matcher.addURI("de.dorbefen.pendelbus.provider", "connections/*", 301);

        matcher.addURI("de.dorbefen.pendelbus.provider", "results", 500);
        matcher.addURI("de.dorbefen.pendelbus.provider", "results/#", 501);
        // 502 is served only by writes, while 503 adds a timestamp segment and is served only by
        // queries.
        matcher.addURI("de.dorbefen.pendelbus.provider", "results/*/*", 502);
        matcher.addURI("de.dorbefen.pendelbus.provider", "results/*/*/#", 503);

        matcher.addURI("de.dorbefen.pendelbus.provider", "reminders", 600);
        matcher.addURI("de.dorbefen.pendelbus.provider", "reminders/*", 601);
        matcher.addURI("de.dorbefen.pendelbus.provider", "reminders/*/*", 602);

        matcher.addURI("de.dorbefen.pendelbus.provider", "calendar", 700);
        matcher.addURI("de.dorbefen.pendelbus.provider", "calendar/#", 701);

        return matcher;
    }

    /**
     * Builds the read-side selection. Codes missing here, such as 502, throw
     * UnsupportedOperationException.
     */
    private SelectionBuilder createQueryBuilder(Uri uri, int uriMatch) {
        SelectionBuilder builder = new SelectionBuilder();
        switch (uriMatch) {

            case 100:
                return builder.table("stations");
            case 101:
                String stationId = StationsTable.getIdFromUri(uri);
                return builder.table("stations")
                    .where("station_id=?", stationId);

            case 200:
                return builder.table("lines");
            case 201:
                String lineId = LinesTable.getIdFromUri(uri);
                return builder.table("lines")
                    .where("line_id=?", lineId);

            case 300:
                return builder.table("connections");
            case 302:
                // Both joined tables may carry _id, so the mapColumn call assigns it to
                // connections.
                return builder.table("connections LEFT OUTER JOIN lines ON "
                    + "connections.connection_line_id=lines.line_id").mapColumn("_id", "connections");
            case 301:
                String connectionId = ConnectionsTable.getIdFromUri(uri);
                return builder.table("connections")
                    .where("connection_id=?", connectionId);

            case 500:
                return builder.table("results");
            case 501:
                long id = ResultsTable.getResultIdFromUri(uri);
                return builder.table("results")
                    .where("_id=?", Long.toString(id));
            case 503:
                String[] stationIds = ResultsTable.getStationsFromUri(uri);
                String time = ResultsTable.getExtraSegmentFromUri(uri);
                // The # in the pattern allows only digits, but a value beyond the long range still
                // throws NumberFormatException. The number is read as epoch milliseconds in the
                // calendar from DateFormats.newCalendar.
                long timestamp = Long.parseLong(time);
                Calendar cal = DateFormats.newCalendar();
                cal.setTimeInMillis(timestamp);
                int weekday = cal.get(Calendar.DAY_OF_WEEK); // from the selected date
                // This bit is ANDed with result_weekdays below, so a result is kept only when its
                // weekday flags include the selected day.
                int weekdayBit = Weekdays.dayBit(weekday);

                String query = "results"
                    // match all reminders for one particular result at the selected date
                    + " LEFT OUTER JOIN (SELECT * FROM reminders WHERE reminder_day=?) AS reminders"
                    + " ON results._id=reminders.reminder_result_row_id";

                // The same time string fills the reminder_day inside the joined subquery, through
                // tableWithArgs, and both validity bounds. A result is kept only when
                // result_valid_from <= time < result_valid_to. The outer join keeps results that
                // have no reminder on that day, with null reminder columns.
                return builder.tableWithArgs(query, time).mapColumn("_id", "results")
                    // we need an exact optimization match
                    .where("result_optimizer_id=?", new String[]{RideCalculatorFactory.getOptimizerId()})
                    // we need reminders at least valid for given date
                    .where("result_valid_from<=? AND result_valid_to>?", time, time)
                    // if weekday matches
                    .where("result_weekdays& " + weekdayBit + " != 0")
                    // and result is for the given stations
                    .where("result_start_station_id=? AND result_destination_station_id=?", stationIds);

            case 600:
                // The left join keeps reminders whose result row is missing, with their result
                // columns null.
                return builder.table("reminders LEFT JOIN results"
                    + " ON reminders.reminder_result_row_id=results._id")
                    .mapColumn("_id", "reminders");
            case 601:
                String reminderId = RemindersTable.getIdFromUri(uri);
                return builder.table("reminders LEFT JOIN results"
                    + " ON reminders.reminder_result_row_id=results._id")
                    .mapColumn("_id", "reminders")
                    .where("reminder_id=?", reminderId);
            case 602:
                stationIds = RemindersTable.getSegmentsFromUri(uri);
                return builder.table("reminders LEFT JOIN results"
                    + " ON reminders.reminder_result_row_id=results._id")
                    .mapColumn("_id", "reminders")
                    .where("result_start_station_id=? AND result_destination_station_id=?", stationIds);

            case 700:
                return builder.table("calendar");

            case 701:
                String calendarId = CalendarTable.getIdFromUri(uri);
                return builder.table("calendar")
                    .where("_id=?", calendarId);

            default:
                throw new UnsupportedOperationException("Unknown uri for " + uriMatch + ": " + uri);
        }
    }

    /**
     * Write-side selection on single tables only. The joined views 302 and 503 are absent here and
     * throw UnsupportedOperationException.
     */
    private SelectionBuilder createWriteQueryBuilder(Uri uri) {
        SelectionBuilder builder = new SelectionBuilder();
        final int uriMatch = URI_MATCHER.match(uri);
        switch (uriMatch) {

            case 100:
                return builder.table("stations");
            case 101:
                String stationId = StationsTable.getIdFromUri(uri);
                return builder.table("stations")
                    .where("station_id=?", stationId);

            case 200:
                return builder.table("lines");
            case 201:
                String lineId = LinesTable.getIdFromUri(uri);
                return builder.table("lines")
                    .where("line_id=?", lineId);

            case 300:
                return builder.table("connections");
            case 301:
                String connectionId = ConnectionsTable.getIdFromUri(uri);
                return builder.table("connections")
                    .where("connection_id=?", connectionId);

            case 500:
                return builder.table("results");
            case 501:
                long id = ResultsTable.getResultIdFromUri(uri);
                return builder.table("results")
                    .where("_id=?", Long.toString(id));
            case 502:
                // Selects every result row for one pair of start and destination stations.
                String[] stationSegments = ResultsTable.getStationsFromUri(uri);
                return builder.table("results")
                    .where("result_start_station_id=? AND result_destination_station_id=?", stationSegments);

            case 600:
                return builder.table("reminders");
            case 601:
                String reminderId = RemindersTable.getIdFromUri(uri);
                return builder.table("reminders")
                    .where("reminder_id=?", reminderId);
            case 602:
                String[] stationIds = RemindersTable.getSegmentsFromUri(uri);
                // SQLite writes no join, so the station pair selects the result rows in a subquery.
                return builder.table("reminders")
                    .where("reminder_result_row_id IN (SELECT _id FROM results"
                        + " WHERE result_start_station_id=? AND result_destination_station_id=?)", stationIds);

            case 700:
                return builder.table("calendar");

            case 701:
                String calendarId = CalendarTable.getIdFromUri(uri);
                return builder.table("calendar")
                    .where("_id=?", calendarId);

            default:
                throw new UnsupportedOperationException("Unknown uri for " + uriMatch + ": " + uri);
        }
    }

    /**
     * Closes the current helper before the database is removed, then creates a new helper so later
     * calls work on the fresh database.
     */
    private void resetDatabase() {
        dbHelper.close();
        PendelbusDatabaseHelper.removeDatabase(getContext());
        dbHelper = new PendelbusDatabaseHelper(getContext());
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation>
                                                  operations) throws OperationApplicationException {
        // One transaction wraps all operations. If any operation throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back every change.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing the results gathered so far lets operation i use back-references to
                // earlier results.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Timber.d("delete(uri=%s)", uri);
        // Deleting the contract's base URI wipes the whole database and returns 1 however many
        // rows existed.
        if (uri.equals(PendelbusContract.contentUri)) {
            resetDatabase();
            notifyUriChanged(uri);
            return 1;
        }

        final int uriMatch = URI_MATCHER.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The caller's selection is added to the selection that the URI itself yields.
        int affected = createWriteQueryBuilder(uri)
            .where(selection, selectionArgs)
            .delete(db);

        notifyUriChanged(uri);

        // Results queries join reminders, so removing a single reminder changes their rows as
        // well.
        if (uriMatch == 601 && !PendelbusContract.isSyncAdapter(uri)) {
            notifyUriChanged(ResultsTable.contentUri);
        }

        return affected;
    }

    @Override
    public String getType(Uri uri) {
        // dir types cover collection URIs and item types cover single rows. Code 503 has no type
        // and reaches the exception.
        final int uriMatch = URI_MATCHER.match(uri);
        switch (uriMatch) {
            case 100:
                return "vnd.android.cursor.dir/vnd.pendelbus.station";
            case 101:
                return "vnd.android.cursor.item/vnd.pendelbus.station";
            case 200:
                return "vnd.android.cursor.dir/vnd.pendelbus.line";
            case 201:
                return "vnd.android.cursor.item/vnd.pendelbus.line";
            case 300:
                return "vnd.android.cursor.dir/vnd.pendelbus.connection";
            case 302:
                return "vnd.android.cursor.dir/vnd.pendelbus.connection";
            case 301:
                return "vnd.android.cursor.item/vnd.pendelbus.connection";
            case 500:
                return "vnd.android.cursor.dir/vnd.pendelbus.result";
            case 501:
                return "vnd.android.cursor.item/vnd.pendelbus.result";
            case 502:
                return "vnd.android.cursor.dir/vnd.pendelbus.result";
            case 600:
                return "vnd.android.cursor.dir/vnd.pendelbus.reminders";
            case 601:
                return "vnd.android.cursor.item/vnd.pendelbus.reminders";
            case 602:
                return "vnd.android.cursor.dir/vnd.pendelbus.reminders";
            case 700:
                return "vnd.android.cursor.dir/vnd.pendelbus.calendar";
            case 701:
                return "vnd.android.cursor.item/vnd.pendelbus.calendar";
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Timber.d("insert(uri=%s, values=%s)", uri, values);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int uriMatch = URI_MATCHER.match(uri);

        // Only collection URIs accept inserts. Any other URI, even a known item URI, returns null
        // without writing.
        switch (uriMatch) {
            case 100: {
                // insertOrThrow throws when the row cannot be inserted, for example on a
                // constraint violation, so no notification is sent then.
                db.insertOrThrow("stations", null, values);
                notifyUriChanged(uri);
                // Stations, lines, connections and reminders are addressed by the id column the
                // caller supplied, while results and calendar use the new SQLite row id.
                return StationsTable.buildUriForId(values.getAsString("station_id"));
            }

            case 200: {
                db.insertOrThrow("lines", null, values);
                notifyUriChanged(uri);
                return LinesTable.buildUriForId(values.getAsString("line_id"));
            }

            case 300: {
                db.insertOrThrow("connections", null, values);
                notifyUriChanged(uri);
                return ConnectionsTable.buildUriForId(values.getAsString("connection_id"));
            }

            case 500: {
                long id = db.insertOrThrow("results", null, values);
                notifyUriChanged(uri);
                return ResultsTable.buildUriForId(id);
            }

            case 600: {
                db.insertOrThrow("reminders", null, values);
                notifyUriChanged(uri);
                // Results queries carry reminder columns, so a new reminder also changes what
                // result observers see.
                if (!PendelbusContract.isSyncAdapter(uri)) {
                    notifyUriChanged(ResultsTable.contentUri);
                }
                return RemindersTable.buildUriForReminder(values.getAsString("reminder_id"));
            }

            case 700: {
                long id = db.insertOrThrow("calendar", null, values);
                notifyUriChanged(uri);
                return CalendarTable.buildUriForId(id);
            }

            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. Opening the database is left to the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new PendelbusDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(
        Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // An unknown code makes createQueryBuilder throw before any cursor exists.
        final int uriMatch = URI_MATCHER.match(uri);
        Cursor cur = createQueryBuilder(uri, uriMatch)
            .where(selection, selectionArgs)
            .query(db, projection, sortOrder);
        Context ctx = getContext();
        if (ctx != null) {
            // Ties the cursor to the requested URI, so that notifyChange calls for it reach the
            // cursor's observers.
            cur.setNotificationUri(ctx.getContentResolver(), uri);
        }
        return cur;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Timber.d("update(uri=%s, values=%s)", uri, values);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Update notifies only the given URI, even for reminders, unlike insert and
        // single-reminder delete, which also notify results.
        int touched = createWriteQueryBuilder(uri)
            .where(selection, selectionArgs)
            .update(db, values);

        notifyUriChanged(uri);
        return touched;
    }

    private void notifyUriChanged(Uri uri) {
        Context ctx = getContext();
        // URIs flagged by PendelbusContract.isSyncAdapter notify nobody. A null context, possible
        // before the provider is attached, is skipped as well.
        if (!PendelbusContract.isSyncAdapter(uri) && ctx != null) {
            ctx.getContentResolver().notifyChange(uri, null);
        }
    }
}
