/*
 * Checks the first-start import: the bootstrap flag goes from unset to set, and the station, line,
 * connection and calendar tables then hold the bundled timetable's rows. After that, triggering
 * the bootstrap again must not start a service.
 */
package de.dorbefen.pendelbus.data;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DataBootstrapService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartImportsTheBundledTimetableOnce() {
        assertFalse(AppPreferences.isDataBootstrapDone(app));

        TestData.bootstrap();

        assertTrue(AppPreferences.isDataBootstrapDone(app));
        assertEquals(5, TestData.count(PendelbusContract.StationsTable.contentUri, null));
        assertEquals("Hauptbahnhof", TestData.string(PendelbusContract.StationsTable.buildUriForId("HH"), "station_name"));
        assertEquals(4, TestData.count(PendelbusContract.LinesTable.contentUri, null));
        assertEquals(4, TestData.count(PendelbusContract.ConnectionsTable.contentUri, null));
        assertEquals(1, TestData.count(PendelbusContract.CalendarTable.contentUri, "calendar_type=?", "noservice"));

        // The flag is already set at this point, so the trigger starts no service; a second start
        // would import the same timetable a second time.
        DataBootstrapService.BootstrapTrigger.trigger(app);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
