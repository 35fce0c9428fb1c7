/*
 * Restores reminder rows that disappear after a snapshot is taken. The constructor records every
 * reminder under the given URI. restoreMissing queries again and treats each snapshot entry that
 * is no longer present as missing. For each one it looks up rides for its stations and day,
 * recalculating them when none are stored, picks the same ride or the nearest earlier one, and
 * bulk-inserts rebuilt reminder values through the sync-adapter URI. Only rows lost between
 * construction and the call are found.
 */
package de.dorbefen.pendelbus.world;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.service.RidesRecalculator;
import de.dorbefen.pendelbus.util.ReminderHelper;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class ReminderSync {
    private final ContentResolver contentResolver;
    private final Uri reminderUri;
    /**
     * Snapshot taken once in the constructor and never refreshed.
     */
    private final ArrayList<ReminderEntry> storedReminders;

    public ReminderSync(Context context, Uri reminderUri) {
        contentResolver = context.getContentResolver();
        this.reminderUri = reminderUri;
        storedReminders = queryReminders();
        Timber.d("%d reminders stored.", storedReminders.size());
    }

    private ContentValues buildValues(ReminderEntry entry, ResultSet.Ride ride) {
        Calendar cal = new GregorianCalendar(AppTimeZone.timeZone);
        // reminder_day (column 1) is epoch milliseconds, read in the app time zone.
        cal.setTimeInMillis(entry.day);
        // The original advance is carried over, while the ride id and start time come from the
        // matched ride.
        return ReminderHelper.buildReminderValues(ride.getRideId(), cal, ride.getStartTime(), entry.advance);
    }

    /**
     * Returns an empty list when the query gives no cursor; the row id is not read, so entries
     * compare by content alone.
     */
    private ArrayList<ReminderEntry> queryReminders() {
        Cursor cursor = contentResolver.query(reminderUri, ReminderColumns.projection, null, null, null);
        ArrayList<ReminderEntry> result = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(new ReminderEntry(
                        cursor.getLong(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getInt(6)
                        ));
            }
            cursor.close();
        }
        return result;
    }

    public void restoreMissing() {
        if (storedReminders.isEmpty())
            Timber.d("No reminders to restore.");
        else {
            ArrayList<ReminderEntry> reminders = queryReminders();
            // Set difference of snapshot and current rows; identical entries collapse into one,
            // and since equals covers all six fields, a reminder whose advance or times changed
            // also counts as missing.
            HashSet<ReminderEntry> missing = new HashSet<>(storedReminders);
            missing.removeAll(reminders);
            if (missing.isEmpty())
                Timber.d("No missing reminders.");
            else {
                Timber.d("Need to restore %d reminders.", missing.size());
                RidesRecalculator recalculator = new RidesRecalculator(contentResolver);
                ArrayList<ContentValues> updatedReminders = new ArrayList<>();
                for (ReminderEntry reminder : missing) {
                    Uri resultsUri = PendelbusContract.ResultsTable.buildUriForStationsAndTime(
                            reminder.startStationId, reminder.destinationStationId,
                            reminder.day);
                    Cursor cursor = ResultSet.queryCursor(contentResolver, resultsUri);
                    ResultSet resultSet = new ResultSet(cursor);
                    // hasNoRides is true when the cursor had no rows, meaning nothing has been
                    // calculated yet, so rides are computed and queried again.
                    if (resultSet.hasNoRides()) {
                        cursor.close();
                        Timber.d("Need to calculate rides for %s", resultsUri);
                        recalculator.recalculate(resultsUri);
                        cursor = ResultSet.queryCursor(contentResolver, resultsUri);
                        resultSet = new ResultSet(cursor);
                    }
                    cursor.close();
                    ContentValues values = null;
                    // try to find the same time
                    int idx = 0;
                    // Relies on the ascending start-time order from queryCursor; an exact match
                    // needs both times equal, and the scan stops at the first ride arriving later
                    // than the reminder.
                    for (; idx < resultSet.getRideCount(); idx++) {
                        ResultSet.Ride ride = resultSet.getRide(idx);
                        if (ride.getDestinationTime() == reminder.destinationTime)
                            if (ride.getStartTime() == reminder.startTime) {
                                values = buildValues(reminder, ride);
                                break;
                            }
                        if (ride.getDestinationTime() > reminder.destinationTime)
                            break;
                    }
                    // if that failed, take the closest earlier one
                    while (values == null && idx > 0) {
                        ResultSet.Ride ride = resultSet.getRide(idx - 1);
                        if (ride.getDestinationTime() <= reminder.destinationTime) {
                            values = buildValues(reminder, ride);
                            break;
                        }
                        idx--;
                    }
                    // A missing reminder with no fitting ride is left out and not restored.
                    if (values != null) updatedReminders.add(values);
                }
                if (!updatedReminders.isEmpty()) {
                    // Inserts through the sync-adapter form of the reminders URI in a single call.
                    int inserted = contentResolver.bulkInsert(
                            PendelbusContract.asSyncAdapter(PendelbusContract.RemindersTable.contentUri),
                            updatedReminders.toArray(new ContentValues[updatedReminders.size()])
                    );
                    Timber.d("Inserted %d reminders.", inserted);
                }
            }
        }
    }

    /**
     * Value object for one reminder row; it is compared by content so that the snapshot and a
     * fresh query can be diffed.
     */
    private static class ReminderEntry {
        final long day;
        final String startStationId;
        final String destinationStationId;
        final int startTime;
        final int destinationTime;
        final int advance;

        public ReminderEntry(long day, String startStationId, String destinationStationId,
                             int startTime, int destinationTime, int advance) {
            this.day = day;
            this.startStationId = startStationId;
            this.destinationStationId = destinationStationId;
            this.startTime = startTime;
            this.destinationTime = destinationTime;
            this.advance = advance;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReminderEntry that = (ReminderEntry) o;

            if (day != that.day) return false;
            if (startTime != that.startTime) return false;
            if (destinationTime != that.destinationTime) return false;
            if (advance != that.advance) return false;
            // The station ids are compared last; day, times and advance must already match.
            return startStationId.equals(that.startStationId) && destinationStationId.equals(that.destinationStationId);

        }

        @Override
        public int hashCode() {
            // Folds the long day into an int by XORing its high and low halves, then combines the
            // other fields with factor 31 to stay consistent with equals.
            int result = (int) (day ^ (day >>> 32));
            result = 31 * result + startStationId.hashCode();
            result = 31 * result + destinationStationId.hashCode();
            result = 31 * result + startTime;
            result = 31 * result + destinationTime;
            result = 31 * result + advance;
            return result;
        }
    }

    private interface ReminderColumns {
        String[] projection = {
                "_id", // 0
                "reminder_day", // 1
                "result_start_station_id", // 2
                "result_destination_station_id", // 3
                "result_start_time", // 4
                "result_destination_time", // 5
                "reminder_advance", // 6
        };
    }
}
