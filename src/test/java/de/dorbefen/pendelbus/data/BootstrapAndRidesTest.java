package de.dorbefen.pendelbus.data;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.service.RidesCalculationService;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DataBootstrapService;
import de.dorbefen.pendelbus.world.ResultSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootstrapAndRidesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootstrapThenCompute() {
        timber.log.Timber.plant(new timber.log.Timber.DebugTree()); org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("PRE " + app.getContentResolver().query(PendelbusContract.StationsTable.contentUri, null, null, null, null));
        DataBootstrapService.BootstrapTrigger.trigger(app);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(DataBootstrapService.class, started).handleIntent();
        assertTrue(AppPreferences.isDataBootstrapDone(app));

        Calendar day = new GregorianCalendar(AppTimeZone.timeZone);
        day.clear();
        day.set(2026, Calendar.DECEMBER, 15);
        Uri uri = PendelbusContract.ResultsTable.buildUriForStationsAndTime("HH", "CA", day.getTimeInMillis());
        Intent calc = new Intent("de.dorbefen.pendelbus.action.CALCULATE_RIDES", uri, app, RidesCalculationService.class);
        Robolectric.buildIntentService(RidesCalculationService.class, calc).handleIntent();

        Cursor c = ResultSet.queryCursor(app.getContentResolver(), uri);
        ResultSet rs = new ResultSet(c);
        for (ResultSet.Ride r : rs.getRides()) {
            System.out.println(r + " wd=" + r.getWeekdays() + " legs=" + r.getLegs().length);
        }
        Cursor all = app.getContentResolver().query(PendelbusContract.ResultsTable.contentUri, null, null, null, null);
        while (all.moveToNext()) System.out.println(android.database.DatabaseUtils.dumpCurrentRowToString(all));
    }
}
