/*
 * Converts between Calendar day numbers, day names and a 7-bit weekday mask. Sunday
 * (Calendar.SUNDAY, 1) is the lowest bit and Saturday (7) the highest. Masks built by parseDays
 * can be inverted with complement or expanded back to day numbers with toDayNumbers.
 */
package de.dorbefen.pendelbus.model;

import java.util.Arrays;
import java.util.Calendar;

public class Weekdays {
    /**
     * Indexed by Calendar day number minus one, so Monday (2) maps to 0x02 and the
     * Monday-to-Friday mask is 0x3E.
     */
    private static final int[] DAY_BITS = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40};

    public static int dayBit(int day) {
        int dayIdx = day - 1;
        if (dayIdx < 0 || dayIdx >= DAY_BITS.length) {
            throw new IllegalArgumentException();
        }
        return DAY_BITS[dayIdx];
    }

    /**
     * Matching ignores case but not surrounding spaces, so " mon" gives -1.
     */
    public static int parseDay(String s) {
        if (s == null || s.length() == 0) {
            return -1;
        } else if ("sun".equalsIgnoreCase(s) || "sunday".equalsIgnoreCase(s)) {
            return Calendar.SUNDAY;
        } else if ("sat".equalsIgnoreCase(s) || "saturday".equalsIgnoreCase(s)) {
            return Calendar.SATURDAY;
        } else if ("fri".equalsIgnoreCase(s) || "friday".equalsIgnoreCase(s)) {
            return Calendar.FRIDAY;
        } else if ("thu".equalsIgnoreCase(s) || "thursday".equalsIgnoreCase(s)) {
            return Calendar.THURSDAY;
        } else if ("wed".equalsIgnoreCase(s) || "wednesday".equalsIgnoreCase(s)) {
            return Calendar.WEDNESDAY;
        } else if ("tue".equalsIgnoreCase(s) || "tuesday".equalsIgnoreCase(s)) {
            return Calendar.TUESDAY;
        } else if ("mon".equalsIgnoreCase(s) || "monday".equalsIgnoreCase(s)) {
            return Calendar.MONDAY;
        } else {
            return -1;
        }
    }

    /**
     * Takes comma-separated names such as "mon,fri", which give 0x02 | 0x20 = 0x22. An empty or
     * null string gives 0, meaning no days.
     */
    public static int parseDays(String dayString) {
        if (dayString == null || dayString.length() == 0) {
            return 0;
        }

        // One-element array so the lambda can update the result. Once it holds -1, later valid
        // days OR into all bits set and it stays -1.
        int[] range = {0};

        // an unknown day makes the whole result -1
        Arrays.stream(dayString.split(",")).forEach(day -> {
            int i = parseDay(day);
            if (i == -1) {
                range[0] = -1;
                return;
            }
            range[0] |= dayBit(i);
        });

        return range[0];
    }

    /**
     * Keeps only the 7 day bits, so 0x3E (Mon-Fri) becomes 0x41 (Sun, Sat).
     */
    public static int complement(int dow) {
        return ~dow & 0x7f;
    }

    /**
     * Bits above 0x40 are ignored. Days come back in ascending order, so 0x41 gives [1, 7].
     */
    public static int[] toDayNumbers(int dow) {
        int   setBits = Integer.bitCount(dow & 0x7f);
        int[] days    = new int[setBits];
        int   idx     = 0;
        for (int day = 1; day <= 7; day++) {
            if ((dayBit(day) & dow) != 0) {
                days[idx] = day;
                idx++;
            }
        }
        return days;
    }
}
