/*
 * Handles reminder broadcasts and keeps the scheduled alarms in step with the reminders table. A
 * notify action shows the notification for the reminder id carried in an extra. A dismiss action
 * cancels that notification and deletes the row. A snooze action lowers the row's advance, and the
 * table's update trigger then recomputes the alarm time. After any broadcast, including ones
 * matching no action, it asks RideAlarmScheduler to refresh alarms.
 */
package de.dorbefen.pendelbus.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import de.dorbefen.pendelbus.alarm.ReminderNotification;
import de.dorbefen.pendelbus.alarm.RideAlarmScheduler;
import de.dorbefen.pendelbus.provider.PendelbusContract.RemindersTable;
import timber.log.Timber;

public final class RideAlarmReceiver extends BroadcastReceiver {

    /**
     * Exposes the receiver's static values through an instance; exceedsDefaultAdvance is true only
     * for values above the default, for example 6 but not 5.
     */
    public final static class RideAlarmConstants {

        private RideAlarmConstants() {
        }

        public String getActionNotifyRide() {
            return RideAlarmReceiver.getActionNotifyRide();
        }

        public boolean exceedsDefaultAdvance(int advance) {
            return advance > getDefaultAdvance();
        }

        public String getActionDismissReminder() {
            return RideAlarmReceiver.getActionDismissReminder();
        }

        public String getActionSnoozeReminder() {
            return RideAlarmReceiver.getActionSnoozeReminder();
        }

        public int getDefaultAdvance() {
            return RideAlarmReceiver.getDefaultAdvance();
        }

        public String getExtraReminderId() {
            return RideAlarmReceiver.getExtraReminderId();
        }
    }

    /**
     * The private constructor makes this the only instance.
     */
    public static final RideAlarmConstants constants = new RideAlarmConstants();

    private static String actionNotifyRide = "de.dorbefen.pendelbus.action.ACTION_NOTIFY_RIDE";
    private static String actionDismissReminder = "de.dorbefen.pendelbus.action.DISMISS_REMINDER";
    private static String actionSnoozeReminder = "de.dorbefen.pendelbus.action.SNOOZE_REMINDER";
    /**
     * In minutes, the same unit as reminder_advance; it is also the step each snooze subtracts.
     */
    private static int defaultAdvanceMinutes = 5;

    private static String extraReminderId = "reminder_id";

    public static String getActionNotifyRide() {
        return actionNotifyRide;
    }

    public static String getActionDismissReminder() {
        return actionDismissReminder;
    }

    public static String getActionSnoozeReminder() {
        return actionSnoozeReminder;
    }

    public static String getExtraReminderId() {
        return extraReminderId;
    }

    public static int getDefaultAdvance() {
        return defaultAdvanceMinutes;
    }

    private void dismissReminder(Context context, Uri reminderUri) {
        // The notification is cancelled before the row is deleted, while the Uri still refers to
        // an existing reminder.
        ReminderNotification.cancelForUri(context, reminderUri);
        context.getContentResolver().delete(reminderUri, null, null);
    }

    // Lowers the advance so the reminder fires again closer to the ride
    private void snoozeReminder(Context context, Uri reminderUri) {
        // Reads only the current advance in minutes.
        Cursor cursor = context.getContentResolver().query(reminderUri,
                new String[] {
                        "reminder_advance"
                },
                null, null, null);
        if (cursor != null) {
            // -1 means no row was found, which the check below treats as nothing to snooze.
            int newAdvance = -1;
            if (cursor.moveToFirst()) {
                // Advance 15 becomes 10; advance 5 becomes 0, so the alarm falls at ride time;
                // advance 3 becomes −2 and is skipped.
                newAdvance = cursor.getInt(0) - defaultAdvanceMinutes;
            }
            cursor.close();
            if (newAdvance >= 0) {
                // Once the advance changes, the update trigger moves reminder_alarm_time to ride
                // time minus 10 × 60,000 ms in the first example.
                ReminderNotification.forUri(context, reminderUri).cancel();
                ContentValues contentValues = new ContentValues();
                contentValues.put("reminder_advance", newAdvance);
                context.getContentResolver().update(reminderUri, contentValues,
                        null, null);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri reminderUri = intent.getData();

        Timber.d("RideAlarmReceiver handling action %s", action);

        if (actionNotifyRide.equals(action)) {
            // This branch ignores the intent's data Uri and builds the reminder Uri from the
            // extra.
            reminderUri = RemindersTable.buildUriForReminder(intent.getStringExtra(extraReminderId));
            ReminderNotification notification = ReminderNotification.forUri(context, reminderUri);
            notification.show();
        } else if (actionDismissReminder.equals(action)) {
            if (reminderUri != null) {
                dismissReminder(context, reminderUri);
            }
        } else if (actionSnoozeReminder.equals(action)) {
            if (reminderUri != null) {
                snoozeReminder(context, reminderUri);
            }

        }

        // Runs for every broadcast; the flag tells the scheduler when the broadcast was a boot
        // completion.
        RideAlarmScheduler.updateAlarm(context, Intent.ACTION_BOOT_COMPLETED.equals(action));
    }


}
