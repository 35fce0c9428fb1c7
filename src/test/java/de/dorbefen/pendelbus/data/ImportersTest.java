/*
 * Feeds small JSON timetables to the connection, line and calendar importers and checks the rows
 * that reach the provider. It covers range expansion, weekday exceptions, entries that are
 * skipped, colour fallbacks and calendar ranges. importJson runs each importer the same way the
 * app does: parse, build a batch of provider operations, then apply that batch.
 */
package de.dorbefen.pendelbus.data;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.io.CalendarImporter;
import de.dorbefen.pendelbus.io.ConnectionImporter;
import de.dorbefen.pendelbus.io.DataImporter;
import de.dorbefen.pendelbus.io.LineImporter;
import de.dorbefen.pendelbus.provider.PendelbusContract;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImportersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void importJson(DataImporter importer, String json) throws Exception {
        // readJson must run before buildOperations, because the operations are built from the
        // parsed state.
        importer.readJson(new JsonParser().parse(json));
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        importer.buildOperations(batch);
        // The batch is applied against the provider's authority, so the rows pass through the
        // provider rather than straight into the database.
        app.getContentResolver().applyBatch("de.dorbefen.pendelbus.provider", batch);
    }

    @Test
    public void connectionsExpandTimeRangesAndExceptionsAndSkipInvalidOnes() throws Exception {
        // Only 'ok' survives. Its departure range 7:00-8:00 every 30 minutes gives 420, 450 and
        // 480; the arrival 7:10 (430) is shifted by the same amount, which yields the pairs
        // asserted below. The other entries are dropped for having no stops, a validFrom that is
        // not a date, and an arrival before the departure.
        importJson(new ConnectionImporter(app), "["
                + "{id:'ok', lineId:'L', stops:['A','B'], times:{t:['7:00-8:00|30','7:10']}, except:{t:['fri','']}},"
                + "{id:'noStops', lineId:'L', stops:[], times:{t:['7:00','7:10']}},"
                + "{id:'badDate', lineId:'L', stops:['A','B'], times:{t:['7:00','7:10']}, validFrom:'soon'},"
                + "{id:'backwards', lineId:'L', stops:['A','B'], times:{t:['7:00','6:50']}}]");

        assertEquals(1, TestData.count(PendelbusContract.ConnectionsTable.contentUri, null));
        assertEquals("420,430;450,460;480,490",
                TestData.string(PendelbusContract.ConnectionsTable.buildUriForId("ok"), "connection_time_table"));
        // One pair per expanded trip and one number per stop: 'fri' at the first stop becomes 32,
        // and the empty string at the second becomes 0.
        assertEquals("32,0;32,0;32,0",
                TestData.string(PendelbusContract.ConnectionsTable.buildUriForId("ok"), "connection_exceptions"));
    }

    @Test
    public void linesWithoutUsableColourGetTheDefault() throws Exception {
        importJson(new LineImporter(app), "[{id:'A', name:'A', color:'#FF0000'}, {id:'B', name:'B', color:'red-ish'}]");

        // '#FF0000' is parsed to the ARGB int 0xFFFF0000 and stored as its decimal string, while
        // 'red-ish' cannot be parsed and falls back to the colour resource.
        assertEquals(String.valueOf(0xFFFF0000),
                TestData.string(PendelbusContract.LinesTable.buildUriForId("A"), "line_color"));
        assertEquals(String.valueOf(app.getResources().getColor(R.color.default_line_color)),
                TestData.string(PendelbusContract.LinesTable.buildUriForId("B"), "line_color"));
    }

    @Test
    public void calendarValidDayWinsOverARange() throws Exception {
        // Rows are read back in insertion order through the _id sort, one row per entry.
        importJson(new CalendarImporter(app), "["
                + "{type:'information', valid:'2026-12-15', validFrom:'2026-01-01', validTo:'2026-02-01'},"
                + "{type:'noservice', validFrom:'2026-12-24', validTo:'2027-01-02'},"
                + "{type:'party'}]");

        Cursor cursor = app.getContentResolver().query(PendelbusContract.CalendarTable.contentUri,
                new String[]{"calendar_type", "calendar_start", "calendar_end"}, null, null, "_id");
        cursor.moveToFirst();
        // The single valid day overrides the validFrom/validTo range and is stored as a one-day
        // span that ends at the next midnight.
        assertEquals(TestData.day(2026, Calendar.DECEMBER, 15), cursor.getLong(1));
        assertEquals(TestData.day(2026, Calendar.DECEMBER, 16), cursor.getLong(2));
        cursor.moveToNext();
        assertEquals(TestData.day(2026, Calendar.DECEMBER, 24), cursor.getLong(1));
        // A range keeps its validTo day as the stored end, with no extra day added.
        assertEquals(TestData.day(2027, Calendar.JANUARY, 2), cursor.getLong(2));
        cursor.moveToNext();
        // The entry of type 'party' with no dates reads back as information with an unbounded
        // range in both directions.
        assertEquals("information", cursor.getString(0));
        assertEquals(Long.MIN_VALUE, cursor.getLong(1));
        assertEquals(Long.MAX_VALUE, cursor.getLong(2));
        cursor.close();
    }
}
