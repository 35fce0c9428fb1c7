/*
 * Creates and migrates the app's SQLite schema: stations, lines, connections, results, reminders
 * and calendar, plus two triggers that derive each reminder's alarm time. On upgrade it first
 * cancels pending syncs for the app account. Versions 20 and 21 are migrated in place, step by
 * step. Any other older version has all tables dropped and rebuilt through onCreate. After a
 * rebuild it resets the sync data timestamp and the bootstrap flag, then triggers a fresh
 * bootstrap so the emptied tables are filled again.
 */
package de.dorbefen.pendelbus.provider;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DataBootstrapService;
import de.dorbefen.pendelbus.util.SyncAccount;
import timber.log.Timber;

/**
 * Helper to deal with creation and maintenance of the database file.
 */
public class PendelbusDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept for the account lookup, sync cancellation and preference resets that onUpgrade
     * performs.
     */
    private final Context context;

    /**
     * onUpgrade tests the literal 22 as its target, so raising this number needs a matching
     * migration step and an updated final check.
     */
    private static final int DATABASE_VERSION = 22;

    public PendelbusDatabaseHelper(Context context) {
        super(context, "pendelbus.db", null, DATABASE_VERSION);

        this.context = context;
    }

    public static void removeDatabase(Context context) {
        // Uses the same file name as the constructor, so the next helper instance recreates the
        // schema through onCreate.
        context.deleteDatabase("pendelbus.db");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE means inserting an existing station_id deletes the old row and
        // inserts a new one with a fresh _id, so an import can simply re-insert rows.
        db.execSQL("CREATE TABLE stations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "updated INTEGER NOT NULL," +
                "station_id TEXT NOT NULL," +
                "station_order INTEGER NOT NULL," +
                "station_name TEXT NOT NULL," +
                "station_abbr_name TEXT," +
                "station_image_url TEXT," +
                "station_map_x INTEGER DEFAULT -1," +
                "station_map_y INTEGER DEFAULT -1," +
                "station_marker_latitude DOUBLE," +
                "station_marker_longitude DOUBLE," +
                "station_extras TEXT," +
                "station_import_hash_code TEXT NOT NULL DEFAULT ''," +
                "UNIQUE (station_id) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE lines (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "updated INTEGER NOT NULL," +
                "line_id TEXT NOT NULL," +
                "line_name TEXT," +
                "line_color INTEGER NOT NULL," +
                "line_last_change TEXT," +
                "line_import_hash_code TEXT NOT NULL DEFAULT ''," +
                "UNIQUE (line_id) ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE connections (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "updated INTEGER NOT NULL," +
                "connection_id TEXT NOT NULL," +
                "connection_valid_from INTEGER NOT NULL," +
                "connection_valid_to INTEGER NOT NULL," +
                "connection_line_id TEXT REFERENCES lines(line_id)," +
                "connection_stops TEXT NOT NULL," +
                "connection_time_table TEXT NOT NULL," +
                "connection_exceptions TEXT NOT NULL," +
                "connection_import_hash_code TEXT NOT NULL DEFAULT ''," +
                "UNIQUE (connection_id) ON CONFLICT REPLACE)");

        // No unique constraint here, so repeated inserts for the same station pair add rows rather
        // than replacing them.
        db.execSQL("CREATE TABLE results (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "result_start_station_id TEXT NOT NULL," +
                "result_destination_station_id TEXT NOT NULL," +
                "result_valid_from INTEGER NOT NULL," +
                "result_valid_to INTEGER NOT NULL," +
                "result_weekdays INTEGER," +
                "result_optimizer_id TEXT NOT NULL," +
                "result_type TEXT NOT NULL," +
                "result_start_time INTEGER," +
                "result_destination_time INTEGER," +
                "result_used_lines TEXT," +
                "result_details TEXT)");

        // reminder_alarm_time starts at -1 only until the triggers below overwrite it from ride
        // time and advance.
        db.execSQL("CREATE TABLE reminders (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "reminder_id TEXT NOT NULL," +
                "reminder_alarm_time INTEGER NOT NULL DEFAULT -1," +
                "reminder_advance INTEGER NOT NULL DEFAULT 5," +
                "reminder_day INTEGER NOT NULL," +
                "reminder_ride_time INTEGER NOT NULL," +
                "reminder_notification_id INTEGER," +
                "reminder_result_row_id INTEGER REFERENCES results(_id)," +
                "UNIQUE (reminder_id) ON CONFLICT REPLACE)");

        // Alarm time is ride time minus the advance in minutes converted to milliseconds; ride
        // time 1,000,000 with advance 5 gives 1,000,000 − 300,000 = 700,000.
        db.execSQL("CREATE TRIGGER reminder_update_trigger AFTER UPDATE " +
                " ON reminders FOR EACH ROW " +
                "BEGIN UPDATE reminders" +
                " SET reminder_alarm_time=NEW.reminder_ride_time" +
                "-NEW.reminder_advance*60000 " +
                "WHERE reminder_id=NEW.reminder_id;" +
                "END");

        // Same formula on insert, so callers only store ride time and advance and never compute
        // the alarm time themselves.
        db.execSQL("CREATE TRIGGER reminder_insert_trigger AFTER INSERT " +
                " ON reminders FOR EACH ROW " +
                "BEGIN UPDATE reminders" +
                " SET reminder_alarm_time=NEW.reminder_ride_time" +
                "-NEW.reminder_advance*60000 " +
                "WHERE reminder_id=NEW.reminder_id;" +
                "END");

        db.execSQL("CREATE TABLE calendar (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "calendar_type TEXT NOT NULL," +
                "calendar_start INTEGER NOT NULL," +
                "calendar_end INTEGER NOT NULL," +
                "calendar_title TEXT NOT NULL," +
                "calendar_message TEXT NOT NULL)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper runs this only when the stored version is below DATABASE_VERSION.
        Timber.d("onUpgrade() from %d to %d", oldVersion, newVersion);

        // Stops any queued sync before tables are altered or dropped below.
        Account account = SyncAccount.getAccount(context);
        if (account != null) {
            Timber.i("Cancelling any pending syncs for account");
            ContentResolver.cancelSync(account, "de.dorbefen.pendelbus.provider");
        }

        // Stays true unless the stepwise migration reaches version 22.
        boolean destroy = true;

        // Each step advances oldVersion, so a database at 20 runs this block and then the 21 block
        // in order.
        if (oldVersion == 20) {
            db.execSQL("ALTER TABLE results ADD COLUMN " +
                    "result_used_lines TEXT;");
            Timber.d("Successfully upgraded from 20 to 21");
            oldVersion = 21;
        }

        if (oldVersion == 21) {
            db.execSQL("ALTER TABLE reminders ADD COLUMN " +
                    "reminder_notification_id INTEGER;");
            Timber.d("Successfully upgraded from 21 to 22");
            oldVersion = 22;
        }

        // Reached with any start version other than 20 or 21, for example 19, because only those
        // two steps exist.
        if (oldVersion != 22) {
            Timber.w("Upgrade unsuccessful -- destroying old data during upgrade");
            // Tables holding references (connections, reminders) are dropped before the tables
            // they reference (lines, results).
            db.execSQL("DROP TABLE IF EXISTS connections");
            db.execSQL("DROP TABLE IF EXISTS lines");
            db.execSQL("DROP TABLE IF EXISTS stations");
            db.execSQL("DROP TABLE IF EXISTS reminders");
            db.execSQL("DROP TABLE IF EXISTS results");
            db.execSQL("DROP TABLE IF EXISTS calendar");

            // Rebuilds all six tables and both triggers empty.
            onCreate(db);
        } else {
            destroy = false;
        }

        // The timestamp and bootstrap flag are cleared before the trigger, so the bootstrap runs
        // as if no data had been loaded.
        if (destroy) {
            Timber.d("Data invalidated; resetting our data timestamp.");
            de.dorbefen.pendelbus.sync.SyncHelper.resetDataTimestamp(context);
            AppPreferences.clearDataBootstrapDone(context);
            DataBootstrapService.BootstrapTrigger.trigger(context);
        }
    }
}
