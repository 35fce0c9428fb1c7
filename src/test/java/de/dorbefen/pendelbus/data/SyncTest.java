/*
 * Runs the app's SyncAdapter under Robolectric against a local HttpServer that serves files from
 * stubs/timetable-server. setUp resets WorldHolder, bootstraps the test data, starts the server on
 * a free loopback port and writes its URL into the pref_timetable_server_url preference, so every
 * sync in a test reaches that server; tearDown stops it. The handler counts requests in a shared
 * field and answers 304 when the request echoes the fixed Last-Modified value, which is how the
 * second-sync test sees nothing re-imported. The tests cover an import that re-targets a reminder,
 * the conditional request, the account's sync setup and an unreachable server.
 */
package de.dorbefen.pendelbus.data;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.service.AuthenticatorService;
import de.dorbefen.pendelbus.sync.SyncAdapter;
import de.dorbefen.pendelbus.sync.SyncService;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.ReminderHelper;
import de.dorbefen.pendelbus.util.SyncAccount;
import de.dorbefen.pendelbus.world.WorldHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Syncs against the timetable-server stand-in in stubs/, served on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Sent on every response and compared character for character with If-Modified-Since; string
     * equality, not a date comparison, decides the 304.
     */
    private static final String LAST_MODIFIED = "Mon, 14 Dec 2026 08:00:00 GMT";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Incremented by the server's handler once per request; a test sets it back to zero before the
     * calls it wants to count.
     */
    private int requests;

    @Before
    public void setUp() throws Exception {
        WorldHolder.reset();
        TestData.bootstrap();
        final File root = new File("stubs/timetable-server");
        // Port 0 lets the system choose a free port, read back below through
        // getAddress().getPort(); a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            // The request path is resolved under the root directory, so any path the adapter asks
            // for maps to a file below stubs/timetable-server.
            File file = new File(root, exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
            // Checked before the file lookup: a request carrying the same value gets 304 with no
            // body (length -1) even if no file matches.
            if (LAST_MODIFIED.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                exchange.sendResponseHeaders(304, -1);
            } else if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                // The content length has to be sent before the body is written; the try block
                // closes the stream after the write.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A path with no file behind it gets 404, again with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // commit() rather than apply() writes the preference before setUp returns, so the first
        // sync already reads the new server URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_timetable_server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Calls onPerformSync directly on the test thread with a fresh SyncResult whose stats the
     * tests read afterwards; no provider client is passed.
     */
    private SyncResult sync() {
        SyncResult result = new SyncResult();
        new SyncAdapter(app).onPerformSync(SyncAccount.getAccount(app), new Bundle(),
                "de.dorbefen.pendelbus.provider", null, result);
        return result;
    }

    @Test
    public void syncImportsIncrementallyAndRestoresReminders() {
        // Rides for HH to CA are computed first, the earliest one by start time is picked, and a
        // reminder with a 10-minute advance is stored for it, so the sync has a reminder to carry
        // over.
        long tuesday = TestData.day(2026, Calendar.DECEMBER, 15);
        TestData.calculateRides(TestData.results("HH", "CA", tuesday));
        Cursor ride = app.getContentResolver().query(TestData.results("HH", "CA", tuesday),
                new String[]{"_id", "result_start_time"}, null, null, "result_start_time ASC");
        ride.moveToFirst();
        long oldRideId = ride.getLong(0);
        Calendar day = new GregorianCalendar(AppTimeZone.timeZone);
        day.setTimeInMillis(tuesday);
        ContentValues reminder = ReminderHelper.buildReminderValues(ride.getLong(0), day, ride.getInt(1), 10);
        ride.close();
        app.getContentResolver().insert(PendelbusContract.RemindersTable.contentUri, reminder);

        SyncResult result = sync();

        // Download and parse failures are counted in these stats instead of being thrown, so both
        // counters must stay at zero.
        assertEquals(0, result.stats.numIoExceptions + result.stats.numParseExceptions);
        assertEquals("Marktplatz Nord", TestData.string(PendelbusContract.StationsTable.buildUriForId("MK"), "station_name"));
        // L3 existed before the sync and is gone after it, so the import deletes lines the server
        // no longer lists.
        assertEquals(0, TestData.count(PendelbusContract.LinesTable.buildUriForId("L3"), null));
        assertEquals(5, TestData.count(PendelbusContract.ConnectionsTable.contentUri, null));
        assertEquals(150, AppPreferences.getMinimumVersionCode(app));
        assertTrue(AppPreferences.getLastSyncSucceeded(app) > 0);
        assertTrue(AppPreferences.getLastSyncAttempted(app) > 0);
        // the reminder now points at the recomputed 6:30 ride
        Cursor reminders = app.getContentResolver().query(PendelbusContract.RemindersTable.contentUri,
                new String[]{"result_start_time", "reminder_advance", "reminder_result_row_id"}, null, null, null);
        assertEquals(1, reminders.getCount());
        reminders.moveToFirst();
        assertEquals(6 * 60 + 30, reminders.getInt(0));
        assertEquals(10, reminders.getInt(1));
        // A different row id shows the reminder was re-linked to a recomputed result row, not left
        // on the one that was replaced.
        assertTrue(reminders.getLong(2) != oldRideId);
        reminders.close();
    }

    @Test
    public void unchangedServerImportsNothing() {
        sync();
        ContentValues name = new ContentValues();
        name.put("station_name", "Changed here");
        app.getContentResolver().update(PendelbusContract.StationsTable.buildUriForId("MK"), name, null, null);
        // Reset after the first sync so that only the second sync's requests are counted.
        requests = 0;

        sync();

        // A single request, answered 304, and the local rename survives, so nothing was imported
        // the second time.
        assertEquals(1, requests);
        assertEquals("Changed here", TestData.string(PendelbusContract.StationsTable.buildUriForId("MK"), "station_name"));
    }

    @Test
    public void theAccountSyncsDailyThroughTheBoundServices() {
        // the account is cached for the process; this test's AccountManager is new
        SyncAccount.resetAccount(app);
        Account account = SyncAccount.getAccount(app);

        // The account type the sync setup registers.
        assertEquals("de.example.pendelbus.account", account.type);
        assertTrue(ContentResolver.getSyncAutomatically(account, "de.dorbefen.pendelbus.provider"));
        // The period is in seconds: 24 * 60 * 60 = 86400, one day.
        assertEquals(24 * 60 * 60, ContentResolver.getPeriodicSyncs(account, "de.dorbefen.pendelbus.provider").get(0).period);
        assertNotNull(Robolectric.buildService(SyncService.class).create().get().onBind(new Intent()));
        assertNotNull(Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void unreachableServerIsCountedNotThrown() {
        // Stopped before the sync, so the connection fails instead of getting an HTTP error.
        server.stop(0);

        SyncResult result = sync();

        // Exactly one IO exception is counted, and neither a success time nor a data timestamp is
        // stored.
        assertEquals(1, result.stats.numIoExceptions);
        assertEquals(0, AppPreferences.getLastSyncSucceeded(app));
        assertNull(de.dorbefen.pendelbus.sync.SyncHelper.getDataTimestamp(app));
    }
}
