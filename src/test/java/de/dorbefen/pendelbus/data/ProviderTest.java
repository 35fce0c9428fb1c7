/*
 * Covers the content provider's URI families: insert, query, update and delete on stations,
 * connections joined with lines, results of a station pair on a day, and reminders, including the
 * alarm time that a trigger keeps in step with the advance. It also checks that an unknown URI is
 * rejected, that deleting the root URI resets the database, and that a failing batch is rolled
 * back. The upgrade tests write a bare old-version database file first and then open it through
 * PendelbusDatabaseHelper. Version 20 keeps its rows and gains columns; version 19 is rebuilt and
 * the bootstrap starts again.
 */
package de.dorbefen.pendelbus.data;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.provider.PendelbusContract.ConnectionsTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.RemindersTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.ResultsTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.StationsTable;
import de.dorbefen.pendelbus.provider.PendelbusDatabaseHelper;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DataBootstrapService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Fills every column the stations table declares NOT NULL, as created in createOldDatabase.
     */
    private static ContentValues station(String id) {
        ContentValues values = new ContentValues();
        values.put("updated", 0);
        values.put("station_id", id);
        values.put("station_order", 0);
        values.put("station_name", "Station " + id);
        return values;
    }

    @Test
    public void uriFamiliesQueryInsertUpdateDelete() {
        TestData.bootstrap();
        long tuesday = TestData.day(2026, Calendar.DECEMBER, 15);
        long saturday = TestData.day(2026, Calendar.DECEMBER, 19);
        // Ride results only exist for the pair once they have been computed, so this step fills
        // the results that the queries below read.
        TestData.calculateRides(TestData.results("HH", "FIZ", tuesday));

        // items by their own ids; connections joined with their lines
        assertEquals(StationsTable.buildUriForId("XX"), resolver.insert(StationsTable.contentUri, station("XX")));
        assertEquals("Station XX", TestData.string(StationsTable.buildUriForId("XX"), "station_name"));
        assertEquals("1", TestData.string(ConnectionsTable.contentUriWithLines, "line_name"));
        // results of a day: only rides running that weekday, with their reminders joined
        assertEquals(10, TestData.count(TestData.results("HH", "FIZ", tuesday), "result_type=?", "ride"));
        // The Saturday query returns one row and no rides.
        assertEquals(1, TestData.count(TestData.results("HH", "FIZ", saturday), null));
        Cursor ride = resolver.query(TestData.results("HH", "FIZ", tuesday), new String[]{"_id"}, null, null, "result_start_time");
        ride.moveToFirst();
        long rideId = ride.getLong(0);
        ride.close();
        assertEquals("ride", TestData.string(ResultsTable.buildUriForId(rideId), "result_type"));

        ContentValues reminder = new ContentValues();
        reminder.put("reminder_id", "r1");
        reminder.put("reminder_day", tuesday);
        reminder.put("reminder_ride_time", tuesday + 600000);
        reminder.put("reminder_advance", 5);
        reminder.put("reminder_result_row_id", rideId);
        // The derived alarm time is the ride time minus the advance in minutes: tuesday + 600000
        // minus 5 * 60000 gives tuesday + 300000.
        assertEquals(RemindersTable.buildUriForReminder("r1"), resolver.insert(RemindersTable.contentUri, reminder));
        // the trigger derives the alarm time
        assertEquals(String.valueOf(tuesday + 300000), TestData.string(RemindersTable.buildUriForReminder("r1"), "reminder_alarm_time"));
        assertEquals("r1", TestData.string(TestData.results("HH", "FIZ", tuesday), "reminder_id"));
        assertEquals(1, TestData.count(RemindersTable.contentUri.buildUpon().appendPath("HH").appendPath("FIZ").build(), null));

        ContentValues advance = new ContentValues();
        advance.put("reminder_advance", 10);
        assertEquals(1, resolver.update(RemindersTable.buildUriForReminder("r1"), advance, null, null));
        // 10 minutes are 600000 ms, the whole gap to the ride time, so the alarm now falls exactly
        // on tuesday.
        assertEquals(String.valueOf(tuesday), TestData.string(RemindersTable.buildUriForReminder("r1"), "reminder_alarm_time"));
        // the reminders of a station pair are written through the reminders table alone
        advance.put("reminder_advance", 5);
        // Setting the advance back to 5 through the pair URI still updates one row and restores
        // tuesday + 300000, so the trigger also fires for this path.
        assertEquals(1, resolver.update(RemindersTable.contentUri.buildUpon().appendPath("HH").appendPath("FIZ").build(), advance, null, null));
        assertEquals(String.valueOf(tuesday + 300000), TestData.string(RemindersTable.buildUriForReminder("r1"), "reminder_alarm_time"));

        assertEquals(1, resolver.delete(RemindersTable.buildUriForReminder("r1"), null, null));
        // Deleting by station pair removes 11 rows, the ten Tuesday rides and one more result row.
        assertEquals(11, resolver.delete(ResultsTable.buildUriForStations("HH", "FIZ"), null, null));
        assertEquals(1, resolver.delete(PendelbusContract.CalendarTable.contentUri, "calendar_type=?", new String[]{"information"}));
        try {
            // Any path outside the provider's URI families is expected to throw
            // UnsupportedOperationException, not return null.
            resolver.query(Uri.parse("content://de.dorbefen.pendelbus.provider/unknown"), null, null, null, null);
            fail("unknown URI accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void deletingTheRootUriResetsTheDatabase() {
        TestData.bootstrap();

        // The root URI reports a single deletion, and afterwards the stations table is empty.
        assertEquals(1, resolver.delete(PendelbusContract.contentUri, null, null));

        assertEquals(0, TestData.count(StationsTable.contentUri, null));
    }

    @Test
    public void aFailingBatchChangesNothing() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(StationsTable.contentUri).withValues(station("A")).build());
        // station_name is NOT NULL
        batch.add(ContentProviderOperation.newInsert(StationsTable.contentUri).withValue("station_id", "B").build());
        try {
            resolver.applyBatch("de.dorbefen.pendelbus.provider", batch);
            fail("batch applied");
        } catch (RuntimeException | OperationApplicationException expected) {
        }

        // The first insert succeeded before the second failed, so this zero count shows the whole
        // batch was rolled back.
        assertEquals(0, TestData.count(StationsTable.contentUri, null));
    }

    private void createOldDatabase(int version) {
        // Writes the database file directly, without the helper, so the helper later finds a file
        // at an older version and has to upgrade it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("pendelbus.db"), null);
        db.execSQL("CREATE TABLE stations (_id INTEGER PRIMARY KEY AUTOINCREMENT, updated INTEGER NOT NULL,"
                + " station_id TEXT NOT NULL, station_order INTEGER NOT NULL, station_name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE results (_id INTEGER PRIMARY KEY AUTOINCREMENT, result_type TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, reminder_id TEXT)");
        db.insert("stations", null, station("OLD"));
        // Setting the version number is what decides which upgrade path the helper takes.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFrom20KeepsData() {
        // The databases directory may not exist before the helper has ever run, and
        // openOrCreateDatabase needs it.
        app.getDatabasePath("pendelbus.db").getParentFile().mkdirs();
        createOldDatabase(20);
        AppPreferences.markDataBootstrapDone(app);

        // Opening a writable database runs the upgrade from the stored version.
        SQLiteDatabase db = new PendelbusDatabaseHelper(app).getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT station_name FROM stations", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // Each rawQuery throws if the column does not exist, so these lines check that the upgrade
        // added columns the old tables lacked.
        db.rawQuery("SELECT result_used_lines FROM results", null).close();
        db.rawQuery("SELECT reminder_notification_id FROM reminders", null).close();
        assertTrue(AppPreferences.isDataBootstrapDone(app));
    }

    @Test
    public void upgradeFrom19RebuildsAndBootstrapsAgain() {
        app.getDatabasePath("pendelbus.db").getParentFile().mkdirs();
        createOldDatabase(19);
        AppPreferences.markDataBootstrapDone(app);

        SQLiteDatabase db = new PendelbusDatabaseHelper(app).getWritableDatabase();

        // The OLD station is gone, so version 19 data is dropped instead of migrated.
        Cursor cursor = db.rawQuery("SELECT * FROM stations", null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        db.rawQuery("SELECT calendar_type FROM calendar", null).close();
        // Because the data was rebuilt, the bootstrap flag is cleared and the bootstrap service is
        // started so the bundled timetable is imported again.
        assertFalse(AppPreferences.isDataBootstrapDone(app));
        assertEquals(DataBootstrapService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
