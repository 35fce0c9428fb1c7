/*
 * Turns a results cursor into an ordered list of rides, parsing each ride's details string into
 * legs. Rides with identical details share one parsed group, numbered in order of first
 * appearance. It also tracks the shortest and longest duration and tells apart two kinds of empty:
 * no rows at all (hasNoRides) and a single calculated "norides" row (isEmpty). queryCursor and
 * createLoader use the same projection and ascending start-time order that the constructor's
 * column positions depend on.
 */
package de.dorbefen.pendelbus.world;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.dorbefen.pendelbus.util.MinuteTimeFormatter;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rides loaded from a results cursor, grouped by their leg details.
 */
public class ResultSet {

    /**
     * Rides in cursor order; when there are no rows, an immutable empty list.
     */
    private final List<Ride> rides;
    /**
     * True for a null or empty cursor, or one with inconsistent "norides" rows.
     */
    private final boolean noRides;
    /**
     * The duration bounds stay at MAX_VALUE and MIN_VALUE when no ride is read.
     */
    private int minDuration = Integer.MAX_VALUE;
    private int maxDuration = Integer.MIN_VALUE;
    private final Set<String> days;
    /**
     * Keyed by the raw details string, so identical strings share one group.
     */
    private final Map<String, RideGroup> groups;

    /**
     * Gives the same state as an empty cursor: no rides, and hasNoRides is true.
     */
    public ResultSet() {
        this(null);
    }

    public ResultSet(Cursor cursor) {
        days = new TreeSet<>();
        groups = new HashMap<>();

        // A null cursor counts as zero rows.
        int rs = cursor != null ? cursor.getCount() : 0;
        if (rs == 0) {
            rides = Collections.emptyList();
            noRides = true;
        } else {
            rides = new ArrayList<>(rs);

            // Rewinds so the cursor's earlier position does not matter.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String type = cursor.getString(1);
                switch (type) {
                    case "norides":
                        // a single NO_RIDES entry is a calculated result without rides
                        if (rides.isEmpty() && cursor.isLast()) {
                            // The loop then ends with rides empty and noRides false, so isEmpty
                            // returns true.
                            break;
                        } else {
                            Timber.e("Inconsistent cursor data for ResultSet. Should only contain one NO_RIDES entry.");
                            // Any other mix of rows is dropped and treated as no rides; returning
                            // here skips the final noRides assignment.
                            rides.clear();
                            noRides = true;
                            return;
                        }
                    case "ride":
                        long id = cursor.getLong(0);
                        int weekdays = cursor.getInt(2);
                        int startTime = cursor.getInt(3);
                        int destinationTime = cursor.getInt(4);
                        String rawDetails = cursor.getString(5);
                        // A null reminder id means the ride has no reminder, and a null advance
                        // becomes -1.
                        String reminderId = cursor.isNull(6) ? null : cursor.getString(6);
                        int advance = cursor.isNull(7) ? -1 : cursor.getInt(7);

                        // Example: details A, B, A yield group indices 0, 1, 0, and the second A
                        // reuses the first one's legs.
                        RideGroup group = groups.get(rawDetails);
                        if (group == null) {
                            RideLeg[] legs = RideLeg.parseLegs(rawDetails);
                            group = new RideGroup(groups.size(), legs);
                            groups.put(rawDetails, group);
                        }

                        // Example: start 480 and arrival 515 give a 35-minute duration.
                        int duration = destinationTime - startTime;
                        if (duration < minDuration)
                            minDuration = duration;
                        if (duration > maxDuration)
                            maxDuration = duration;

                        rides.add(new Ride(
                                id, weekdays, startTime, destinationTime,
                                rawDetails, group.getLegs(), group.getGroupIndex(),
                                reminderId, advance));
                        break;
                    default:
                        // Unknown types are logged and skipped, so the ride count can be smaller
                        // than the row count.
                        Timber.e("Unknown ride result type %s. Will be skipped.", type);
                        break;
                }
            }

            noRides = false;
        }
    }

    /**
     * The constructor reads these columns by position, and ReminderSync relies on the sort order
     * used with them.
     */
    public interface ResultColumns {
        String[] projection = {
                "_id", // 0
                "result_type", // 1
                "result_weekdays", // 2
                "result_start_time", // 3
                "result_destination_time", // 4
                "result_details", // 5
                "reminder_id", // 6
                "reminder_advance", // 7
        };
    }

    public static Cursor queryCursor(ContentResolver contentResolver, Uri resultsForStationsUri) {
        return contentResolver.query(resultsForStationsUri, ResultColumns.projection, null, null,
                "result_start_time ASC");
    }

    public static android.support.v4.content.Loader<Cursor> createLoader(Context context, Uri resultsForStationsUri) {
        return new android.support.v4.content.CursorLoader(context, resultsForStationsUri, ResultColumns.projection, null, null,
                "result_start_time ASC");
    }

    public Ride getRide(int index) {
        return rides.get(index);
    }

    public boolean isEmpty() {
        // True only for a calculated result without rides; an empty cursor gives false here and
        // true from hasNoRides.
        return rides.isEmpty() && !noRides;
    }

    public int getRideCount() {
        return rides.size();
    }

    public List<Ride> getRides() {
        // Returns the internal list itself; when there were no rows it is the immutable empty
        // list.
        return rides;
    }

    public boolean hasNoRides() {
        return noRides;
    }

    public static class RideLeg {
        private final int startOffset;
        private final int rideMinutes;
        private final int transferMinutes;
        private final String departure;
        private final String connectionId;
        private final String heading;
        private final String destination;

        /**
         * Format "startOffset;rideMinutes;transferMinutes;departure;connectionId;heading;destination";
         * the first three must be integers. String.split drops trailing empty strings, so an empty
         * destination also leaves fewer than seven values and throws.
         */
        private RideLeg(String rawLeg) {
            String[] values = rawLeg.split(";");
            startOffset = Integer.parseInt(values[0]);
            rideMinutes = Integer.parseInt(values[1]);
            transferMinutes = Integer.parseInt(values[2]);
            departure = values[3];
            connectionId = values[4];
            heading = values[5];
            destination = values[6];
        }

        public static RideLeg[] parseLegs(String rawDetails) {
            // Legs are separated by commas, each one parsed as a semicolon record. Example:
            // "0;12;3;A;c1;h1;B,15;8;0;B;c2;h2;C" gives two legs.
            String[] rawLegs = rawDetails.split(",");
            RideLeg[] legs = new RideLeg[rawLegs.length];
            for (int i = 0, l = rawLegs.length; i < l; i++) {
                legs[i] = new RideLeg(rawLegs[i]);
            }
            return legs;
        }

        public String getDeparture() {
            return departure;
        }

        public String getConnectionId() {
            return connectionId;
        }

        public String getDestination() {
            return destination;
        }

        public String getHeading() {
            return heading;
        }

        public int getRideMinutes() {
            return rideMinutes;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getTransferMinutes() {
            return transferMinutes;
        }
    }

    public static class Ride {
        private final long rideId;
        private final int startTime;
        private final int destinationTime;
        private final int weekdays;
        private final String details;
        private final RideLeg[] legs;
        private final String reminderId;
        private final int advance;
        private final String startStationId;
        private final String destinationStationId;
        private final int groupIndex;

        public Ride(long rideId,
                    int weekdays, int startTime, int destinationTime, String details,
                    RideLeg[] legs, int groupIndex, String reminderId, int advance) {
            this.rideId = rideId;
            this.startTime = startTime;
            this.destinationTime = destinationTime;
            this.weekdays = weekdays;
            this.details = details;
            this.legs = legs;
            this.reminderId = reminderId;
            this.advance = advance;
            // Needs at least one leg; the start station comes from the first leg's departure and
            // the destination from the last leg's destination.
            startStationId = legs[0].getDeparture();
            destinationStationId = legs[legs.length - 1].getDestination();
            this.groupIndex = groupIndex;
        }

        public long getRideId() {
            return rideId;
        }

        public int getWeekdays() {
            return weekdays;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getDestinationTime() {
            return destinationTime;
        }

        /**
         * Minutes from start to arrival, the same figure the ResultSet constructor uses for its
         * bounds.
         */
        public int getDuration() {return destinationTime - startTime;}

        public RideLeg[] getLegs() {
            return legs;
        }

        public int getGroupIndex() {
            return groupIndex;
        }

        public String getReminderId() {
            return reminderId;
        }

        public int getAdvance() {
            return advance;
        }

        /**
         * True whenever the reminder id column was not null.
         */
        public boolean hasReminder() {
            return reminderId != null;
        }

        @Override
        public String toString() {
            // Always formats as a 24-hour start–end range, whatever the device setting.
            MinuteTimeFormatter timeFormatter = MinuteTimeFormatter.create24Hour();
            timeFormatter.setRange(startTime, destinationTime);
            return timeFormatter.toString();
        }
    }

    /**
     * Shared legs and a stable index for every ride with the same details string.
     */
    private static class RideGroup {
        private final int groupIndex;
        private final RideLeg[] legs;

        private RideGroup(int groupIndex, RideLeg[] legs) {
            this.groupIndex = groupIndex;
            this.legs = legs;
        }

        public int getGroupIndex() {
            return groupIndex;
        }

        public RideLeg[] getLegs() {
            return legs;
        }
    }
}
