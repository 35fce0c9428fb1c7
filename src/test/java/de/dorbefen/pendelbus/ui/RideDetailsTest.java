/*
 * Computes the rides for HH to CA and HH to WP on the test's Tuesday, looks up a ride's row id by
 * its start minute, and opens RideDetailsActivity with that result's URI as the intent data. The
 * texts helper flattens the rows of details_block into "time|name|line" strings. The tests look in
 * those strings for the expected legs, waits and walks, and check that an unknown id closes the
 * screen.
 */
package de.dorbefen.pendelbus.ui;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.provider.PendelbusContract.ResultsTable;
import de.dorbefen.pendelbus.ui.widget.LineIndicatorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RideDetailsTest {

    private final long tuesday = TestData.day(2026, Calendar.DECEMBER, 15);

    @Before
    public void setUp() {
        TestData.readyAt(2026, Calendar.DECEMBER, 15, 6, 0);
        // Both pairs have to be computed before rideStartingAt can find their ids through the
        // results URI.
        TestData.calculateRides(TestData.results("HH", "CA", tuesday));
        TestData.calculateRides(TestData.results("HH", "WP", tuesday));
    }

    private RideDetailsActivity open(long rideId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideDetailsActivity.class)
                .setData(ResultsTable.buildUriForId(rideId));
        RideDetailsActivity activity = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup().get();
        // Lets the ride load and bind before the views are read.
        TestData.settle();
        return activity;
    }

    /**
     * Matches result_start_time in minutes after midnight, e.g. 6 * 60 + 30 = 390 for 6:30, and
     * returns the first match; with no match, getLong on the empty cursor fails.
     */
    private long rideStartingAt(String to, int minuteOfDay) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(TestData.results("HH", to, tuesday),
                new String[]{"_id"}, "result_start_time=?", new String[]{String.valueOf(minuteOfDay)}, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            TextView time = row.findViewById(R.id.time);
            TextView name = row.findViewById(R.id.station_name);
            LineIndicatorView line = row.findViewById(R.id.line_indicator);
            // Rows without a station_name view are skipped. A row with a name is taken to have a
            // time view too, and the line text is appended only while the indicator is VISIBLE,
            // e.g. "10'|Richtung Forschungszentrum|L1".
            if (name != null) {
                texts.add(time.getText() + "|" + name.getText()
                        + (line.getVisibility() == View.VISIBLE ? "|" + line.getText() : ""));
            }
        }
        return texts;
    }

    @Test
    public void showsEachLegWithTimesLineAndHeadingAndTheWaits() {
        // 390 is the 6:30 ride, which changes lines at Marktplatz.
        RideDetailsActivity activity = open(rideStartingAt("WP", 6 * 60 + 30));

        assertEquals("Hauptbahnhof → Werkpark", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("25 Minuten", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        // The wait between arriving at Marktplatz at 6:40 and leaving at 6:45.
        assertEquals("5 Minuten", ((TextView) activity.findViewById(R.id.wait_duration)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.walk_duration).getVisibility());
        List<String> legs = texts((ViewGroup) activity.findViewById(R.id.details_block));
        assertTrue(legs.toString(), legs.contains("06:30 AM|Hauptbahnhof"));
        assertTrue(legs.toString(), legs.contains("10'|Richtung Forschungszentrum|L1"));
        assertTrue(legs.toString(), legs.contains("06:40 AM|Marktplatz"));
        assertTrue(legs.toString(), legs.contains("|5 Minuten warten"));
        assertTrue(legs.toString(), legs.contains("06:45 AM|Marktplatz"));
        assertTrue(legs.toString(), legs.contains("10'|Richtung Werkpark|L2"));
        assertTrue(legs.toString(), legs.contains("06:55 AM|Werkpark"));
    }

    @Test
    public void aWalkingLegShowsAsWalk() {
        // 16 * 60 = 960 is the 4:00 PM ride, whose last leg is an 8-minute walk arriving at Campus
        // at 4:28.
        RideDetailsActivity activity = open(rideStartingAt("CA", 16 * 60));

        assertEquals("8 Minuten", ((TextView) activity.findViewById(R.id.walk_duration)).getText().toString());
        List<String> legs = texts((ViewGroup) activity.findViewById(R.id.details_block));
        assertTrue(legs.toString(), legs.contains("8'|Fußweg"));
        assertTrue(legs.toString(), legs.contains("04:28 PM|Campus"));
    }

    @Test
    public void anUnknownRideClosesTheScreen() {
        // No result has id 999999, so the activity finishes itself.
        assertTrue(open(999999).isFinishing());
    }
}
