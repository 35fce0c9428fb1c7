/*
 * Ticks the reminder checkbox on the first ride row of the schedule, opened at a chosen time on
 * the test's Tuesday. The test then reads the stored reminder back from RemindersTable and the
 * next alarm from ShadowAlarmManager. It checks the default 5-minute advance, the change to 10
 * through the snackbar's Ändern action and the advance sheet, a shorter advance for a ride that
 * leaves soon, and that a second tick removes both the reminder and the alarm.
 */
package de.dorbefen.pendelbus.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.TestData;
import de.dorbefen.pendelbus.provider.PendelbusContract.RemindersTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting, changing and removing a reminder from a ride's checkbox.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final long tuesday = TestData.day(2026, Calendar.DECEMBER, 15);
    private RideScheduleActivity activity;

    private void openScheduleAt(int hour, int minute) {
        activity = TestData.openScheduleAt(hour, minute);
    }

    private View firstRide() {
        return TestData.ridesOnScreen(activity).getChildAt(0);
    }

    static View findText(View view, String text) {
        return TestData.findView(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Only the first reminder row, as [day, advance in minutes, alarm time in ms]; null when the
     * table is empty.
     */
    private long[] reminder() {
        Cursor cursor = activity.getContentResolver().query(RemindersTable.contentUri,
                new String[]{"reminder_day", "reminder_advance", "reminder_alarm_time"}, null, null, null);
        try {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)} : null;
        } finally {
            cursor.close();
        }
    }

    private long nextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // -1 when no alarm is scheduled.
        return alarms.peekNextScheduledAlarm() == null ? -1 : alarms.peekNextScheduledAlarm().getTriggerAtMs();
    }

    private static long at(long day, int hour, int minute) {
        // Adds minutes after midnight as milliseconds: at(day, 6, 25) = day + 385 * 60000 = day +
        // 23,100,000.
        return day + (hour * 60 + minute) * 60000L;
    }

    @Test
    public void tickingARideSetsAReminderThatCanBeChanged() {
        openScheduleAt(6, 0);

        firstRide().findViewById(R.id.reminderSetCheckBox).performClick();
        TestData.settleBriefly();

        assertEquals(tuesday, reminder()[0]);
        assertEquals(5, reminder()[1]);
        // The first ride leaves at 6:30; with the 5-minute advance the alarm is at 6:25.
        assertEquals(at(tuesday, 6, 25), reminder()[2]);
        assertEquals(at(tuesday, 6, 25), nextAlarm());
        View decor = activity.getWindow().getDecorView();
        assertNotNull(findText(decor, "Erinnerung 5 Minuten vorher"));

        findText(decor, "Ändern").performClick();
        TestData.settleBriefly();
        // Throws if the Ändern click did not show the advance sheet.
        ReminderHelperSheet sheet = ReminderHelperSheet.of(activity);
        // 30 minutes ahead would lie in the past
        assertEquals("[5 Minuten, 10 Minuten, 15 Minuten, 20 Minuten]", sheet.texts());
        sheet.click("10 Minuten");
        TestData.settle();

        assertEquals(10, reminder()[1]);
        // 6:30 minus the new 10-minute advance gives 6:20.
        assertEquals(at(tuesday, 6, 20), nextAlarm());
    }

    @Test
    public void aRideSoonTodayGetsAShorterAdvance() {
        // At 6:27 the 6:30 ride is 3 minutes away, so a 5-minute advance would already have
        // passed.
        openScheduleAt(6, 27);

        firstRide().findViewById(R.id.reminderSetCheckBox).performClick();
        TestData.settle();

        // The advance shrinks to 2 minutes, putting the alarm at 6:28, one minute from now.
        assertEquals(2, reminder()[1]);
        assertEquals(at(tuesday, 6, 28), nextAlarm());
    }

    @Test
    public void tickingASetReminderRemovesIt() {
        openScheduleAt(6, 0);
        firstRide().findViewById(R.id.reminderSetCheckBox).performClick();
        TestData.settle();

        firstRide().findViewById(R.id.reminderSetCheckBox).performClick();
        TestData.settleBriefly();

        assertNull(reminder());
        assertEquals(-1, nextAlarm());
        assertNotNull(findText(activity.getWindow().getDecorView(), "Erinnerung entfernt"));
    }
}
