/*
 * Computes rides over the bundled network and checks what is stored: ride times, legs with
 * connection ids, weekday bits, a separate no-rides row and change notification for the station
 * pair. It also runs DijkstraRouter directly on the network of one day. setUp resets WorldHolder
 * before bootstrapping, so no network built in another test is reused. Stored results are read
 * back through ResultSet. One test adds a probe connection through SyncHelper to show that a trip
 * found by two weekday splits is stored once.
 */
package de.dorbefen.pendelbus.data;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.io.DataImporter;
import de.dorbefen.pendelbus.model.Network;
import de.dorbefen.pendelbus.model.TimeTableCodec;
import de.dorbefen.pendelbus.provider.PendelbusContract.ResultsTable;
import de.dorbefen.pendelbus.routing.dijkstra.DijkstraRouter;
import de.dorbefen.pendelbus.sync.SyncHelper;
import de.dorbefen.pendelbus.world.ResultSet;
import de.dorbefen.pendelbus.world.WorldHolder;
import de.dorbefen.pendelbus.world.WorldMetadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideComputationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tuesday 2026-12-15, the day on which most computations here run.
     */
    private final long tuesday = TestData.day(2026, Calendar.DECEMBER, 15);

    @Before
    public void setUp() {
        // Clears the cached world so the network is built from this test's freshly bootstrapped
        // data.
        WorldHolder.reset();
        TestData.bootstrap();
    }

    @Test
    public void serviceStoresRidesAndNoRidesRowAndNotifiesThePair() {
        Uri uri = TestData.results("HH", "CA", tuesday);
        TestData.calculateRides(uri);

        Cursor cursor = ResultSet.queryCursor(app.getContentResolver(), uri);
        ResultSet results = new ResultSet(cursor);
        cursor.close();
        assertEquals(10, results.getRideCount());
        // L1 to FIZ, then the walk to CA; in the evening Monday to Thursday only
        ResultSet.Ride first = results.getRide(0);
        // 6:30 is 390 and 6:58 is 418 minutes after midnight; times are minutes of the day.
        assertEquals(6 * 60 + 30, first.getStartTime());
        assertEquals(6 * 60 + 58, first.getDestinationTime());
        assertEquals("L1-out_2026-01-01", first.getLegs()[0].getConnectionId());
        assertEquals("walk-FIZ-CA_2026-01-01", first.getLegs()[1].getConnectionId());
        // The seven weekday bits: the first ride sets the five bits of 0b0111110, and the evening
        // ride at 16:00 lacks the 0b0100000 bit, which the router test treats as Friday.
        assertEquals(0b0111110, first.getWeekdays());
        assertEquals(16 * 60, results.getRide(7).getStartTime());
        assertEquals(0b0011110, results.getRide(7).getWeekdays());
        // The no-rides row covers the remaining days: 65 is 127 minus 62, that is bits 0b1000001.
        assertEquals(1, TestData.count(ResultsTable.contentUri, "result_type=? AND result_weekdays=?", "norides", "65"));
        List<Uri> notified = new ArrayList<>();
        // Only the notified URIs are kept, because the assertion just needs the pair's results URI
        // to be among them.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(app.getContentResolver()).getNotifiedUris()) {
            notified.add(n.uri);
        }
        assertTrue(notified.contains(ResultsTable.buildUriForStations("HH", "CA")));
    }

    @Test
    public void aChangeOfLineIsComputed() {
        Uri uri = TestData.results("HH", "WP", tuesday);
        TestData.calculateRides(uri);

        Cursor cursor = ResultSet.queryCursor(app.getContentResolver(), uri);
        ResultSet.Ride first = new ResultSet(cursor).getRide(0);
        cursor.close();
        assertEquals(6 * 60 + 55, first.getDestinationTime());
        assertEquals("L1-out_2026-01-01", first.getLegs()[0].getConnectionId());
        assertEquals("MK", first.getLegs()[1].getDeparture());
        assertEquals("L2-out_2026-01-01", first.getLegs()[1].getConnectionId());
    }

    @Test
    public void storedRidesAreNotComputedAgain() {
        Uri uri = TestData.results("HH", "FIZ", tuesday);
        TestData.calculateRides(uri);
        int rows = TestData.count(ResultsTable.contentUri, null);

        TestData.calculateRides(uri);

        // The second calculation finds rows already stored for the pair and day, so the row count
        // stays the same.
        assertEquals(rows, TestData.count(ResultsTable.contentUri, null));
    }

    @Test
    public void routerSplitsWeekdaysWithoutRepeatingRides() {
        WorldMetadata world = WorldHolder.getOrCreate(app.getContentResolver());
        Network network = world.getWorld(tuesday);
        // The router returns encoded timetables; TimeTableCodec reads the departure minute and the
        // weekday flags from each one.
        Collection<int[]> rides = new DijkstraRouter(network)
                .findTimeTables(world.getStationIndex("HH"), world.getStationIndex("FIZ"));

        List<Integer> starts = new ArrayList<>();
        int fridayEvening = 0;
        for (int[] ride : rides) {
            assertTrue("ride listed twice", !starts.contains(TimeTableCodec.getDepartureTime(ride)));
            starts.add(TimeTableCodec.getDepartureTime(ride));
            // A ride leaving at 16:00 or later that still carries the 0b0100000 flag would mean
            // the weekday split failed.
            if (TimeTableCodec.getDepartureTime(ride) >= 16 * 60 && (TimeTableCodec.getFlags(ride) & 0b0100000) != 0) {
                fridayEvening++;
            }
        }
        // Ten distinct departure minutes, which matches the ten rides the provider stores for HH
        // to FIZ.
        assertEquals(10, starts.size());
        assertEquals(0, fridayEvening);
    }

    @Test
    public void aTourFoundByBothWeekdaySplitsIsStoredOnce() throws Exception {
        JsonArray connections = new JsonParser().parse(DataImporter.readRawResource(app, R.raw.connections)).getAsJsonArray();
        // The probe adds one trip on line L3 from HH at 16:20 to MK at 16:30, with only an
        // 'evening' time set, and the connections are imported again with it.
        connections.add(new JsonParser().parse("{\"id\": \"L4-probe\", \"lineId\": \"L3\", \"stops\": [\"HH\", \"MK\"],"
                + " \"times\": {\"evening\": [\"16:20\", \"16:30\"]}, \"validFrom\": \"2026-01-01\", \"validTo\": \"2099-12-31\"}"));
        Map<String, String> dataFiles = new HashMap<>();
        dataFiles.put("connections", connections.toString());
        new SyncHelper(app).importData(dataFiles);

        Uri tuesdayUri = TestData.results("HH", "MK", TestData.day(2027, Calendar.JANUARY, 19));
        TestData.calculateRides(tuesdayUri);

        // On Tuesday 2027-01-19 the probe raises the count to 11 rides, so a trip found in both
        // weekday splits is not stored twice.
        assertEquals(11, TestData.count(tuesdayUri, "result_type=?", "ride"));
        // Friday 2027-01-22 is counted separately and yields 8 rides.
        assertEquals(8, TestData.count(TestData.results("HH", "MK", TestData.day(2027, Calendar.JANUARY, 22)), "result_type=?", "ride"));
    }

    @Test
    public void aWalkFromTheOriginAloneIsNoRide() {
        WorldMetadata world = WorldHolder.getOrCreate(app.getContentResolver());
        // From FIZ the only way to CA is the walk, and a walk alone from the origin does not count
        // as a ride, so no timetable is returned.
        Collection<int[]> rides = new DijkstraRouter(world.getWorld(tuesday))
                .findTimeTables(world.getStationIndex("FIZ"), world.getStationIndex("CA"));

        assertTrue(rides.isEmpty());
    }
}
