/*
 * Keeps one exact wake-up alarm aimed at the first reminder that the reminder query returns, and
 * can first delete reminders whose ride time has passed. `updateAlarm` is the entry point: it
 * optionally prunes, queries the reminders table, then either schedules an alarm carrying that
 * reminder's id or cancels. Both scheduling and cancelling build their `PendingIntent` the same
 * way, so they refer to the same single alarm.
 */
package de.dorbefen.pendelbus.alarm

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import de.dorbefen.pendelbus.provider.PendelbusContract.RemindersTable
import de.dorbefen.pendelbus.receiver.RideAlarmReceiver
import de.dorbefen.pendelbus.util.UiUtils
import timber.log.Timber
import java.util.Date

object RideAlarmScheduler {

    @JvmStatic
    private fun getAlarmManager(context: Context): AlarmManager {
        return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    @JvmStatic
    private fun createAlarmIntent(context: Context, reminderId: String?): PendingIntent {
        // Intent matching uses action and component but not extras, so the id-less intent built
        // for cancelling still matches an alarm scheduled with an id.
        val intent = Intent(
            RideAlarmReceiver.constants.actionNotifyRide,
            null,
            context,
            RideAlarmReceiver::class.java
        )
        reminderId?.let { intent.putExtra(RideAlarmReceiver.constants.extraReminderId, it) }

        // With request code 0 there is one shared `PendingIntent`; `FLAG_CANCEL_CURRENT` drops the
        // old one so the new reminder id extra is delivered, and a new alarm replaces the previous
        // one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    @JvmStatic
    @SuppressLint("NewApi")
    private fun setAlarm(manager: AlarmManager, time: Long, intent: PendingIntent) {
        // From M on, only the allow-while-idle variant fires during Doze; from KitKat on, plain
        // `set` may be batched, so `setExact` keeps the time; older `set` is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            manager.setExact(AlarmManager.RTC_WAKEUP, time, intent)
        else
            manager.set(AlarmManager.RTC_WAKEUP, time, intent)
    }

    @JvmStatic
    private fun scheduleAlarm(context: Context, reminderId: String, time: Long) {
        Timber.v("-> Scheduling RTC_WAKEUP alarm at %s", Date(time))
        val intent = createAlarmIntent(context, reminderId)
        setAlarm(getAlarmManager(context), time, intent)
    }

    @JvmStatic
    fun updateAlarm(context: Context, deleteOutdated: Boolean) {

        // Pruning happens before the query so a reminder whose ride is over cannot become the one
        // that gets the alarm.
        if (deleteOutdated) {
            deleteOutdatedReminders(context)
        }

        val cursor: Cursor? = context.contentResolver.query(
            RemindersTable.contentUri,
            ReminderQuery.INSTANCE.projection,
            null,
            null,
            ReminderQuery.INSTANCE.sortOrder
        )

        // Only the first row in ReminderQuery.INSTANCE.sortOrder gets an alarm; a null or empty cursor
        // cancels any pending one.
        if (cursor?.moveToFirst() == true) {
            val reminderId = cursor.getString(ReminderQuery.INSTANCE.idColumnIndex)
            val alarmTime = cursor.getLong(ReminderQuery.INSTANCE.alarmTimeColumnIndex)
            @Suppress("UNUSED_VARIABLE") val notificationId =
                cursor.getInt(ReminderQuery.INSTANCE.notificationIdColumnIndex)

            scheduleAlarm(context, reminderId, alarmTime)
        } else {
            cancelAlarm(context)
        }

        // Runs on both branches, after the row has been read.
        cursor?.close()
    }

    @JvmStatic
    private fun cancelAlarm(context: Context) {
        Timber.d("disableAlarm()")
        Timber.v("-> Cancelling RTC_WAKEUP alarm")
        val pendingIntent = createAlarmIntent(context, null)
        getAlarmManager(context).cancel(pendingIntent)
    }

    @JvmStatic
    private fun deleteOutdatedReminders(context: Context) {
        try {
            // Rows whose `reminder_ride_time` is below this value are removed, e.g. a ride at 1000
            // when now is 2000.
            val now = UiUtils.currentTimeMillis(context).toString()
            val deleted = context.contentResolver
                .delete(RemindersTable.contentUri, "reminder_ride_time<?", arrayOf(now))
            Timber.d("Removed %d reminders that were outdated.", deleted)
        } catch (exception: Exception) {
            Timber.v(exception, "Exception occurred while deleting stale reminders.")
        }
    }

}
