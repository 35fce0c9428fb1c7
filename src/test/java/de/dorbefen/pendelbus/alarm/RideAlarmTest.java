/*
 * Exercises RideAlarmReceiver through real broadcasts in Robolectric: a ride alarm that posts a
 * notification, the dismiss and snooze actions, and the boot broadcast. setUp fixes the current
 * minute and today's midnight in the app time zone. reminderInMinutes inserts a ride and a
 * reminder relative to that minute. broadcast sends an intent and drains the main looper, after
 * which the tests read the shadow NotificationManager, the shadow AlarmManager and the reminder
 * row. Expected alarm times are always today's midnight plus the ride minute minus the advance, in
 * milliseconds.
 */
package de.dorbefen.pendelbus.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.provider.PendelbusContract.RemindersTable;
import de.dorbefen.pendelbus.provider.PendelbusContract.ResultsTable;
import de.dorbefen.pendelbus.receiver.RideAlarmReceiver;
import de.dorbefen.pendelbus.ui.RideDetailsActivity;
import de.dorbefen.pendelbus.util.MinuteTimeFormatter;
import de.dorbefen.pendelbus.util.ReminderHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RideAlarmReceiver as the system calls it: alarm, notification actions and boot. The
 * notification counts minutes on the wall clock, so the rides here are set relative to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RideAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every reminder URI this test inserted, so the teardown can cancel the notification cached
     * for each one.
     */
    private final List<Uri> created = new ArrayList<>();
    private Calendar today;
    private int minuteNow;

    @Before
    public void setUp() {
        TestData.bootstrap();
        // Sets the Robolectric clock to the real wall clock, so SystemClock and the
        // GregorianCalendar read next describe the same moment; the expected trigger times rely on
        // that.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Calendar now = new GregorianCalendar(AppTimeZone.timeZone);
        // Minutes since midnight in the app time zone; for example 14:37 gives 14 * 60 + 37 = 877.
        minuteNow = MinuteTimeFormatter.minutesOfDay(now);
        // Midnight of the same day, the base that every expected alarm time is added to.
        today = (Calendar) now.clone();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
    }

    /**
     * A ride HH -> FIZ starting the given minutes from now, and a reminder on it.
     */
    private Uri reminderInMinutes(int minutes, int advance) {
        // A negative minutes value places the ride in the past, which the boot test uses to create
        // an outdated reminder.
        int start = minuteNow + minutes;
        ContentValues ride = new ContentValues();
        ride.put("result_start_station_id", "HH");
        ride.put("result_destination_station_id", "FIZ");
        // Valid from 0 to Long.MAX_VALUE, and a weekdays value of 127 sets all seven low bits, so
        // the ride counts on any day.
        ride.put("result_valid_from", 0);
        ride.put("result_valid_to", Long.MAX_VALUE);
        ride.put("result_weekdays", 127);
        ride.put("result_optimizer_id", "test");
        ride.put("result_type", "ride");
        ride.put("result_start_time", start);
        ride.put("result_destination_time", start + 20);
        // The inserted URI is turned back into the row id, and the reminder refers to the ride
        // through that id.
        long rideId = ResultsTable.getResultIdFromUri(app.getContentResolver().insert(ResultsTable.contentUri, ride));
        ContentValues reminder = ReminderHelper.buildReminderValues(rideId, today, start, advance);
        Uri uri = app.getContentResolver().insert(RemindersTable.contentUri, reminder);
        created.add(uri);
        return uri;
    }

    /**
     * Notifications are cached per reminder URI for the process; the next test's database hands
     * out the same ids again.
     */
    @After
    public void forgetNotifications() {
        for (Uri uri : created) {
            ReminderNotification.cancelForUri(app, uri);
        }
    }

    private void broadcast(String action, Uri data, String reminderId) {
        // The explicit component means only RideAlarmReceiver receives the broadcast, whatever the
        // action.
        Intent intent = new Intent(action, data, app, RideAlarmReceiver.class);
        if (reminderId != null) {
            intent.putExtra("reminder_id", reminderId);
        }
        app.sendBroadcast(intent);
        // Runs the queued delivery, so the receiver's work is finished before the test asserts
        // anything.
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Only the earliest pending alarm is returned; null means no alarm is scheduled at all.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private int advance(Uri reminder) {
        Cursor cursor = app.getContentResolver().query(reminder, new String[]{"reminder_advance"}, null, null, null);
        // Assumes the reminder row still exists; on a deleted reminder the cursor is empty and
        // getInt fails.
        cursor.moveToFirst();
        int advance = cursor.getInt(0);
        cursor.close();
        return advance;
    }

    private void notifyRide(Uri reminder) {
        // The notify action identifies the reminder by the reminder_id extra alone and sends no
        // data URI, unlike dismiss and snooze.
        broadcast(RideAlarmReceiver.getActionNotifyRide(), null, RemindersTable.getIdFromUri(reminder));
    }

    @Test
    public void theAlarmShowsTheRideNotification() {
        Uri reminder = reminderInMinutes(20, 5);

        notifyRide(reminder);

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        int shownAdvance = advance(reminder);
        // The reminder asks for 5 minutes, but the advance read back is the number of minutes left
        // before the ride. Some seconds of the current minute have passed since setUp, so 20
        // minutes become 19, or 18 if a minute boundary is also crossed before the broadcast.
        assertTrue(shownAdvance == 19 || shownAdvance == 18);
        assertEquals(app.getResources().getQuantityString(R.plurals.notification_title, shownAdvance, shownAdvance),
                notification.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertTrue(lines[0].toString().startsWith("Ab ") && lines[0].toString().endsWith(" Hauptbahnhof"));
        assertTrue(lines[1].toString().startsWith("An ") && lines[1].toString().endsWith(" Forschungszentrum"));
        assertEquals("main_channel", notification.getChannelId());
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(RideAlarmReceiver.getActionDismissReminder(),
                shadowOf(notification.deleteIntent).getSavedIntent().getAction());
        assertEquals(1, NotificationCompat.getActionCount(notification));
        assertEquals("Snooze", NotificationCompat.getAction(notification, 0).title.toString());
        // the next alarm is scheduled again after the broadcast
        assertEquals(today.getTimeInMillis() + (minuteNow + 20 - shownAdvance) * 60000L, alarm().getTriggerAtMs());
    }

    @Test
    public void aNewReminderDoesNotTakeTheIdOfOneShownByAnEarlierProcess() {
        Uri first = reminderInMinutes(20, 5);
        notifyRide(first);
        // an earlier process handed the next id of this process's counter to another reminder
        int nextId = Integer.parseInt(TestData.string(first, "reminder_notification_id")) + 1;
        Uri earlier = reminderInMinutes(30, 5);
        ContentValues stored = new ContentValues();
        stored.put("reminder_notification_id", nextId);
        app.getContentResolver().update(earlier, stored, null, null);
        notifyRide(earlier);

        // Three notifications remain only if this third reminder skips nextId; if it reused the
        // id, it would replace the earlier reminder's notification and the count would be 2.
        notifyRide(reminderInMinutes(40, 5));

        assertEquals(3, notifications().size());
    }

    @Test
    public void noSnoozeWhenFiveMinutesOrLessRemain() {
        // The ride starts 4 minutes from now, below the five minutes a snooze removes, so no
        // Snooze action is offered.
        notifyRide(reminderInMinutes(4, 5));

        assertEquals(0, NotificationCompat.getActionCount(notifications().get(0)));
    }

    @Test
    public void dismissDeletesTheReminderAndItsNotification() {
        Uri reminder = reminderInMinutes(20, 5);
        notifyRide(reminder);

        // Dismiss and snooze carry the reminder as the intent's data URI instead of an extra.
        broadcast(RideAlarmReceiver.getActionDismissReminder(), reminder, null);

        assertEquals(0, TestData.count(RemindersTable.contentUri, null));
        assertEquals(0, notifications().size());
        // That was the only reminder, so after it is deleted no alarm is left scheduled.
        assertNull(alarm());
    }

    @Test
    public void snoozeLowersTheAdvanceByFiveAndMovesTheAlarm() {
        Uri reminder = reminderInMinutes(30, 15);

        broadcast(RideAlarmReceiver.getActionSnoozeReminder(), reminder, null);

        // 15 minus 5 gives 10; the next test shows that an advance of 3 stays unchanged.
        assertEquals(10, advance(reminder));
        // The ride starts at minuteNow + 30, and with an advance of 10 the alarm fires at
        // minuteNow + 20.
        assertEquals(today.getTimeInMillis() + (minuteNow + 30 - 10) * 60000L, alarm().getTriggerAtMs());
    }

    @Test
    public void anAdvanceBelowFiveIsNotSnoozed() {
        Uri reminder = reminderInMinutes(30, 3);

        broadcast(RideAlarmReceiver.getActionSnoozeReminder(), reminder, null);

        assertEquals(3, advance(reminder));
    }

    @Test
    public void bootDeletesOutdatedRemindersFirst() {
        // This ride started 30 minutes ago, so its reminder is outdated when the boot broadcast
        // arrives.
        reminderInMinutes(-30, 5);
        Uri future = reminderInMinutes(60, 5);

        broadcast(Intent.ACTION_BOOT_COMPLETED, null, null);

        assertEquals(1, TestData.count(RemindersTable.contentUri, null));
        // The remaining ride is at minuteNow + 60 with an advance of 5, so the alarm is set for
        // minuteNow + 55.
        assertEquals(today.getTimeInMillis() + (minuteNow + 55) * 60000L, alarm().getTriggerAtMs());
        assertEquals(future, RemindersTable.buildUriForReminder(
                TestData.string(RemindersTable.contentUri, "reminder_id")));
    }
}
