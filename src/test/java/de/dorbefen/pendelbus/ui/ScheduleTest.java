/*
 * Opens RideScheduleActivity at 6:00 on the test's Tuesday through TestData.openScheduleAt, with
 * Hauptbahnhof to Forschungszentrum already chosen. The tests read the ViewPager of service days
 * and the RecyclerView of rides on the current page. They move the clock with SystemClock and
 * ACTION_TIME_TICK broadcasts, post ConnectionMetadata on the bus, run StationPickerActivity and
 * feed its result back, import a renamed stations file through SyncHelper, and tap a day in the
 * date picker's MonthView. TestData.settle follows each action so that loads and posted work
 * finish before the views are read.
 */
package de.dorbefen.pendelbus.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.MonthView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.io.DataImporter;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.sync.SyncHelper;
import de.dorbefen.pendelbus.ui.widget.LineIndicatorView;
import de.dorbefen.pendelbus.util.DateFormats;
import de.dorbefen.pendelbus.world.ConnectionMetadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule, the station picker, the swap and the date jump, from RideScheduleActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private RideScheduleActivity activity;

    @Before
    public void setUp() {
        activity = TestData.openScheduleAt(6, 0);
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.view_pager);
    }

    private RecyclerView rides() {
        // The rides list of the page currently shown.
        return TestData.ridesOnScreen(activity);
    }

    private String rowText(int row, int id) {
        // Indexes attached child views, so row 0 is the first row on screen, not necessarily the
        // first adapter position.
        return ((TextView) rides().getChildAt(row).findViewById(id)).getText().toString();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pageZeroListsTodaysRidesAndDropsDepartedOnes() {
        assertEquals("Hauptbahnhof", label(R.id.from_station));
        assertEquals("Forschungszentrum", label(R.id.to_station));
        assertEquals("Heute", pager().getAdapter().getPageTitle(0));
        assertEquals("06:30–06:50 AM", rowText(0, R.id.next_ride_times));
        assertEquals("20 Minuten · ", rowText(0, R.id.duration));
        assertEquals("29", rowText(0, R.id.value));
        LinearLayout outline = rides().getChildAt(0).findViewById(R.id.outline);
        // The first child of the outline is a LineIndicatorView labelled with the line, here "1".
        assertEquals("1", ((LineIndicatorView) outline.getChildAt(0)).getText().toString());
        // no service from Dec 24 to Jan 1: after Wednesday Dec 23 comes Monday Jan 4
        assertEquals(DateFormats.formatDate(activity, TestData.day(2027, Calendar.JANUARY, 4)),
                pager().getAdapter().getPageTitle(7));

        // Sets the clock to 6:33 (day + 393 * 60000 ms), after the 6:30 ride has left; the tick
        // broadcast makes the schedule refresh, so row 0 becomes the 7:00 ride.
        SystemClock.setCurrentTimeMillis(TestData.day(2026, Calendar.DECEMBER, 15) + (6 * 60 + 33) * 60000L);
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestData.settle();

        assertEquals("07:00–07:20 AM", rowText(0, R.id.next_ride_times));
    }

    @Test
    public void ridesWhoseConnectionIsNoLongerKnownLoseTheirOutline() {
        // An empty cursor of connection metadata means no connection id is known any more.
        BusProvider.getBus().post(new ConnectionMetadata(new MatrixCursor(new String[]{"_id", "connection_id"})));
        TestData.settle();
        // the next minute rebinds the rows near departure, in recycled holders
        SystemClock.setCurrentTimeMillis(TestData.day(2026, Calendar.DECEMBER, 15) + (6 * 60 + 1) * 60000L);
        // 6:01, one minute after opening, triggers the rebind described above.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestData.settle();

        // Every attached row, not just the first, must have dropped its outline.
        for (int i = 0; i < rides().getChildCount(); i++) {
            assertEquals(0, ((LinearLayout) rides().getChildAt(i).findViewById(R.id.outline)).getChildCount());
        }
    }

    @Test
    public void ridesNotRunningEveryWeekdayShowTheirDays() {
        // The 6:30 ride runs every weekday, so its weekday label is hidden.
        assertEquals(View.GONE, rides().getChildAt(0).findViewById(R.id.weekdays).getVisibility());

        // Reopened at 15:50, the first row is the 4:00 PM ride, which runs Monday to Thursday
        // only.
        activity = TestData.openScheduleAt(15, 50);

        assertEquals("04:00–04:20 PM", rowText(0, R.id.next_ride_times));
        assertEquals("Mon–Thu", rowText(0, R.id.weekdays));
    }

    @Test
    public void pickingAStationReloadsThePagesForTheNewPair() {
        activity.findViewById(R.id.from_station).performClick();
        // Clicking the start station launches the picker.
        Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        // Built with the launching intent, which is how the picker's title becomes "Start wählen".
        StationPickerActivity picker = Robolectric.buildActivity(StationPickerActivity.class, pickerIntent).setup().get();
        TestData.settle();
        assertEquals("Start wählen", picker.getTitle().toString());
        RecyclerView stations = picker.findViewById(R.id.stations_recycler_view);
        assertEquals("Hauptbahnhof", ((TextView) stations.getChildAt(0).findViewById(R.id.station_name)).getText().toString());
        View marktplatz = stations.getChildAt(1);
        assertEquals("Marktplatz", ((TextView) marktplatz.findViewById(R.id.station_name)).getText().toString());
        ImageView image = marktplatz.findViewById(R.id.station_image);
        // A station without its own picture shows station_image_empty.
        assertEquals(R.drawable.station_image_empty, shadowOf(image.getDrawable()).getCreatedFromResId());
        marktplatz.performClick();

        ShadowActivity shadowPicker = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadowPicker.getResultCode());
        // The picker returns the chosen station's id, "MK", under the extra "stationId".
        assertEquals("MK", shadowPicker.getResultIntent().getStringExtra("stationId"));
        // Hands the picker's result back to the schedule as the framework would after the picker
        // finishes.
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, shadowPicker.getResultIntent());
        TestData.settle();

        assertEquals("Marktplatz", label(R.id.from_station));
        // From Marktplatz the first ride is 6:40 to 6:50.
        assertEquals("06:40–06:50 AM", rowText(0, R.id.next_ride_times));
    }

    @Test
    public void tappingARideOpensItsDetails() {
        rides().getChildAt(0).performClick();

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent's data URI points into results, whose first path segment is
        // "results".
        assertEquals("results", details.getData().getPathSegments().get(0));
    }

    @Test
    public void thePickersUpButtonCancels() {
        StationPickerActivity picker = Robolectric.buildActivity(StationPickerActivity.class).setup().get();
        Toolbar toolbar = picker.findViewById(R.id.toolbar_actionbar);

        // The up button has no id, so every ImageView child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) {
                toolbar.getChildAt(i).performClick();
            }
        }

        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void closingThePickerReportsItsStationRowsRemoved() {
        ActivityController<StationPickerActivity> picker = Robolectric.buildActivity(StationPickerActivity.class).setup();
        TestData.settle();
        RecyclerView.Adapter<?> stations = ((RecyclerView) picker.get().findViewById(R.id.stations_recycler_view)).getAdapter();
        final int[] removed = {0};
        stations.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });

        picker.destroy();

        // Destroying the picker must report every station row removed, so the removed total equals
        // the row count of StationsTable.
        assertEquals(TestData.count(PendelbusContract.StationsTable.contentUri, null), removed[0]);
    }

    @Test
    public void reverseButtonSwapsTheStations() {
        activity.findViewById(R.id.reverse_button).performClick();
        TestData.settle();

        assertEquals("Forschungszentrum", label(R.id.from_station));
        assertEquals("Hauptbahnhof", label(R.id.to_station));
        // After the swap, the first ride of the reversed pair leaves at 4:05 PM.
        assertEquals("04:05–04:25 PM", rowText(0, R.id.next_ride_times));
    }

    @Test
    public void aSyncRenamingTheStartStationRelabelsTheOpenSchedule() throws Exception {
        // Reads the bundled stations resource, renames the quoted start station, and imports only
        // that entry; the open schedule must pick up the new name.
        String stations = DataImporter.readRawResource(activity, R.raw.stations).replace("\"Hauptbahnhof\"", "\"Hbf Süd\"");

        new SyncHelper(activity).importData(Collections.singletonMap("stations", stations));
        TestData.settle();

        assertEquals("Hbf Süd", label(R.id.from_station));
    }

    @Test
    public void calendarJumpsToPageZeroThenPicksAServiceDay() {
        // Not on page 0, the first calendar click only jumps back to page 0.
        pager().setCurrentItem(2);
        shadowOf(activity).clickMenuItem(R.id.menu_calendar);
        assertEquals(0, pager().getCurrentItem());

        // On page 0 the same item opens the DatePickerDialog; idling the looper lets the fragment
        // transaction commit before the lookup by tag.
        shadowOf(activity).clickMenuItem(R.id.menu_calendar);
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        assertNotNull(picker);
        // 100 selectable service days, starting with today, so index 1 is the next service day.
        assertEquals(100, picker.getSelectableDays().length);
        assertEquals(TestData.day(2026, Calendar.DECEMBER, 16), picker.getSelectableDays()[1].getTimeInMillis());

        // Thursday Dec 17 tapped in the picker's month, then OK: the third page
        tapDay((MonthView) TestData.findView(picker.getView(),
                v -> v instanceof MonthView && ((MonthView) v).getMonth() == Calendar.DECEMBER), 17);
        // OK on the tapped Thursday moves the pager to index 2.
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals(2, pager().getCurrentItem());

        // Saturday Dec 19 has no service: its page is Monday Dec 21, the fifth
        activity.onDateSet(picker, 2026, Calendar.DECEMBER, 19);
        assertEquals(4, pager().getCurrentItem());
    }

    /**
     * Scans every pixel of the MonthView until getDayFromLocation returns the day, then sends DOWN
     * and UP at that point; a view of zero size or without the day makes it throw.
     */
    private static void tapDay(MonthView month, int day) {
        for (int y = 0; y < month.getHeight(); y++) {
            for (int x = 0; x < month.getWidth(); x++) {
                if (month.getDayFromLocation(x, y) == day) {
                    month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                    return;
                }
            }
        }
        throw new AssertionError("day " + day + " is not shown");
    }
}
