/*
 * Holds one imported connection: its stops, per-tour time strings and optional per-stop weekday
 * exceptions, plus their expanded integer form. After import fills the public fields,
 * basicPreparation checks stops and times and suffixes the id. fullPreparation then expands every
 * tour into one timetable row per departure, with a parallel exceptions row. The inner converter
 * appends directly to the outer _timeTable and _exceptions lists, so the two grow in step. The
 * make*String methods flatten these lists to text, and getImportHashcode hashes only the raw
 * imported fields.
 */
package de.dorbefen.pendelbus.io.model;

import de.dorbefen.pendelbus.io.ImportException;
import de.dorbefen.pendelbus.model.Weekdays;
import de.dorbefen.pendelbus.util.HashUtils;
import de.dorbefen.pendelbus.util.MinuteTimeFormatter;
import de.dorbefen.pendelbus.util.TextJoiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Connection {

    /**
     * Matches a repeated departure written as first-last|step: group 1 and group 2 are the first
     * and last start times, and group 3 is the step between them.
     */
    public static final String REPEAT_TIME_REGEX = "(\\S+)-(\\S+)\\|(\\d+)";
    public static final Pattern REPEAT_TIME_PATTERN = Pattern.compile(REPEAT_TIME_REGEX);
    /**
     * Static and shared by every tour that has no exceptions, in every connection, so nothing may
     * write into it.
     */
    private static final int[] NO_EXCEPTIONS = new int[0];

    public String id;
    public String lineId;
    /**
     * Keyed by tour id. Each list has one entry per stop, in stops order, and a dash or an empty
     * string means the tour skips that stop.
     */
    public Map<String, List<String>> times;
    public String[] stops;
    /**
     * Keyed by tour id, like times, and a tour with no key here gets no exceptions. The empty
     * default lets convertTimeTableAndExceptions call get without a null check.
     */
    public Map<String, List<String>> except;
    public String validFrom;
    public String validTo;

    /**
     * Until set, these cover the full range from 0 to Long.MAX_VALUE.
     */
    public long _validFromTimestamp = 0;
    public long _validToTimestamp = Long.MAX_VALUE;

    /**
     * One row per departure and one column per stop, where -1 marks a skipped stop. Filled by
     * fullPreparation or passed to the second constructor.
     */
    private ArrayList<int[]> _timeTable;
    /**
     * Row i holds the per-stop weekday flags for _timeTable row i, or an empty array when the tour
     * has no exceptions.
     */
    private ArrayList<int[]> _exceptions;

    public Connection() {
        except = Collections.emptyMap();
    }

    /**
     * Builds a connection from rows that are already expanded. The raw fields validFrom, validTo
     * and times stay null here.
     */
    public Connection(String id, String lineId, long validFrom, long validTo, String[] stops,
                      ArrayList<int[]> timeTable, ArrayList<int[]> exceptions) {
        this.id = id;
        this.lineId = lineId;
        this._validFromTimestamp = validFrom;
        this._validToTimestamp = validTo;
        this.stops = stops;
        this._timeTable = timeTable;
        this._exceptions = exceptions;
    }

    /**
     * Writes the values comma-separated, for example {3,0,5} becomes 3,0,5. An empty array becomes
     * a single dash.
     */
    private static void appendIntArray(StringBuilder sb, int[] data) {
        if (data.length == 0) {
            sb.append('-');
        } else {
            sb.append(data[0]);
            for (int i = 1; i < data.length; i++) {
                sb.append(',');
                sb.append(data[i]);
            }
        }
    }

    /**
     * Copies the template with each stop time moved by shift and keeps -1 for skipped stops, for
     * example {-1,360,370} shifted by 30 gives {-1,390,400}. A shift of 0 returns the template
     * array itself.
     */
    private static int[] createShiftedTimes(int[] tpl, int shift) {
        if (shift == 0) {
            return tpl;
        }
        int[] tt = new int[tpl.length];
        for (int i = 0; i < tpl.length; i++) {
            tt[i] = tpl[i] >= 0 ? tpl[i] + shift : -1;
        }
        return tt;
    }

    /**
     * Joins rows with semicolons, for example [{1,2},{},{3}] gives 1,2;-;3. A null list and an
     * empty list both give an empty string.
     */
    private static String intIntArray2String(ArrayList<int[]> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(256);
        appendIntArray(sb, list.get(0));
        for (int i = 1; i < list.size(); i++) {
            sb.append(';');
            appendIntArray(sb, list.get(i));
        }
        return sb.toString();
    }

    /**
     * Both lists are replaced first because the converter only appends to them. One converter
     * instance serves all tours, with init called before each run. An ImportException from any
     * tour stops the loop and leaves the lists partly filled.
     */
    private void convertTimeTableAndExceptions() {
        _timeTable = new ArrayList<int[]>();
        _exceptions = new ArrayList<int[]>();

        TourTimesConverter ttc = new TourTimesConverter(stops.length);
        for (Map.Entry<String, List<String>> e : times.entrySet()) {
            String tourId = e.getKey();
            ttc.init(tourId, e.getValue(), except.get(tourId));
            ttc.run();
        }
    }

    /**
     * Each call appends an underscore and validFrom to id again, so a second call doubles the
     * suffix. Then throws ImportException when stops or times are missing or empty.
     */
    public void basicPreparation() {
        if (validFrom != null) {
            id = id + '_' + validFrom;
        }

        if (stops == null || stops.length == 0) {
            throw new ImportException("stops element missing or empty");
        }
        if (times == null || times.isEmpty()) {
            throw new ImportException("times element missing or empty");
        }
    }

    /**
     * Relies on basicPreparation having passed: it reads stops.length and iterates times without
     * null checks.
     */
    public void fullPreparation() {
        convertTimeTableAndExceptions();
    }

    /**
     * Each field goes after a fixed label, with null strings written as empty. The expanded rows
     * are left out, so the hash depends only on the imported input.
     */
    public String getImportHashcode() {
        StringBuilder sb = new StringBuilder();
        sb.append("id").append(id == null ? "" : id);
        sb.append("lineId").append(lineId == null ? "" : lineId);
        sb.append("validFrom").append(validFrom == null ? "" : validFrom);
        sb.append("validTo").append(validTo == null ? "" : validTo);
        sb.append("stops");
        TextJoiner.joinCharSequences(sb, stops, "-");
        sb.append("times");
        TextJoiner.appendMultiMap(sb, times);
        sb.append("exceptions");
        TextJoiner.appendMultiMap(sb, except);
        return HashUtils.hashString(sb.toString());
    }

    public ArrayList<int[]> get_exceptions() {
        return _exceptions;
    }

    public ArrayList<int[]> get_timeTable() {
        return _timeTable;
    }

    public String makeExceptionsString() {
        return intIntArray2String(_exceptions);
    }

    public String makeStopsString() {
        return TextJoiner.joinCharSequences(stops, ",").toString();
    }

    public String makeTimeTableString() {
        return intIntArray2String(_timeTable);
    }

    @Override
    public String toString() {
        return "{Connection id=" + id + " lineId=" + lineId + " validFrom=" + validFrom + " validTo="
            + validTo + " stops=" + TextJoiner.joinCharSequences(stops, "-") + " times=" + TextJoiner.formatMultiMap(times)
            + " exceptions=" + TextJoiner.formatMultiMap(except) + "}";
    }

    /**
     * Expands one tour's time strings into timetable rows. It keeps the matcher and the stop count
     * across tours, and init must set the current tour before each run.
     */
    private class TourTimesConverter {

        private final Matcher mMatcher;
        private final int mNumberOfStops;

        private String mTourId;
        private List<String> mTourTimes;
        private List<String> mTourExceptions;

        public TourTimesConverter(int numberOfStops) {
            mMatcher = REPEAT_TIME_PATTERN.matcher("");
            mNumberOfStops = numberOfStops;
        }

        private int[] convertExceptions() {
            if (mTourExceptions == null) {
                return NO_EXCEPTIONS;
            }

            // An exceptions entry must give exactly one weekday spec per stop, like the times
            // entry.
            if (mTourExceptions.size() != mNumberOfStops) {
                throw new ImportException("length of exceptions entry " + mTourId + " does not match stops");
            }
            int[] data = new int[mNumberOfStops];
            for (int i = 0; i < mNumberOfStops; i++) {
                // A negative result from Weekdays.parseDays marks an unparseable entry.
                int flags = Weekdays.parseDays(mTourExceptions.get(i));
                if (flags < 0) {
                    throw new ImportException("exception \"" + mTourExceptions.get(i) + "\" in " + mTourId + " is invalid");
                }
                data[i] = flags;
            }

            return data;
        }

        private void init(String tourId, List<String> tourTimes, List<String> tourExceptions) {
            this.mTourId = tourId;
            this.mTourTimes = tourTimes;
            this.mTourExceptions = tourExceptions;
        }

        public void run() {
            if (mTourTimes.size() != mNumberOfStops) {
                throw new ImportException("length of times entry " + mTourId + " does not match stops");
            }

            int[] times = new int[mNumberOfStops];
            int to = 0;

            // Leading dashes or empty strings are stops before the tour starts, and they become
            // -1.
            for (; to < mTourTimes.size(); to++) {
                String time = mTourTimes.get(to);
                if ("-".equals(time) || time.isEmpty()) {
                    times[to] = -1;
                } else {
                    break;
                }
            }
            // The first real time must come before the last stop. With 3 stops, a tour whose only
            // time is in the last position, or that has no time at all, is rejected.
            if (to >= mTourTimes.size() - 1) {
                throw new ImportException("times entry " + mTourId + " does not hold enough times");
            }

            int min = 0;
            int max = 0;
            int step = 1;

            String time = mTourTimes.get(to);
            // Only the first real time may be a repeat range. For min 360, max 420 and step 30 the
            // tour yields three departures, while a plain time sets max equal to min and yields
            // one.
            if (mMatcher.reset(time).matches()) {
                min = MinuteTimeFormatter.parseTime(mMatcher.group(1));
                max = MinuteTimeFormatter.parseTime(mMatcher.group(2));
                step = Integer.parseInt(mMatcher.group(3));
            } else {
                min = MinuteTimeFormatter.parseTime(time);
                max = min; // only one tour
            }

            // parseTime signals failure with a negative value.
            if (min < 0 || max < 0) {
                throw new ImportException("times entry " + mTourId + " has invalid first entry");
            }
            if (min > max) {
                throw new ImportException("times entry " + mTourId + " has invalid time range");
            }
            if (step <= 0) {
                throw new ImportException("times entry " + mTourId + " has invalid step size");
            }

            // Each later time must be strictly greater than the previous real time. These offsets
            // come from the first departure, and every repeated departure copies them shifted.
            int last = min;
            times[to++] = last;
            for (; to < mTourTimes.size(); to++) {
                time = mTourTimes.get(to);
                if ("-".equals(time) || time.length() == 0) {
                    times[to] = -1;
                } else {
                    int current = MinuteTimeFormatter.parseTime(time);
                    if (current < 0) {
                        throw new ImportException("times entry " + mTourId + " has invalid entry");
                    }
                    if (current <= last) {
                        throw new ImportException("times entry " + mTourId + " does not hold increasing times");
                    }
                    last = current;
                    times[to] = last;
                }
            }

            // This one exceptions array is added for every row of the tour.
            int[] excVector = convertExceptions();

            // Offsets run 0, step, 2*step and so on up to max-min. When max-min is not a multiple
            // of step, the last departure falls before max: a range of 50 with step 30 gives
            // offsets 0 and 30.
            for (int i = 0, imax = max - min; i <= imax; i += step) {
                int[] tt = createShiftedTimes(times, i);
                _timeTable.add(tt);
                _exceptions.add(excVector);
            }
        }
    }
}
