/*
 * Formats minute-of-day values as clock text, in 24-hour style or in 12-hour style with AM/PM. The
 * result is exposed as a CharSequence backed by one reusable buffer. setTime and setRange clear
 * and refill that buffer, so text read through charAt, length or toString changes with each call,
 * and a caller that must keep it has to copy it. Static helpers turn "H:MM" strings and Calendars
 * into minute-of-day numbers.
 */
package de.dorbefen.pendelbus.util;

import java.util.Calendar;

public class MinuteTimeFormatter implements CharSequence {

    private final StringBuilder buffer = new StringBuilder(20);

    private final boolean use24Hour;

    public MinuteTimeFormatter(boolean use24Hour) {
        this.use24Hour = use24Hour;
    }

    /**
     * Returns -1 for null, a missing colon, non-numeric parts or out-of-range values, so "24:00"
     * and "12:60" are rejected. For example, "7:05" gives 7*60+5 = 425.
     */
    public static int parseTime(String time) {
        int colon = time == null ? -1 : time.indexOf(':');
        if (colon < 0) {
            return -1;
        }

        int hours, minutes;

        try {
            hours = Integer.parseInt(time.substring(0, colon));
            minutes = Integer.parseInt(time.substring(colon + 1));
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                return -1;
            }
        } catch (NumberFormatException nfe) {
            return -1;
        }

        return hours * 60 + minutes;
    }

    public static int minutesOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    public static MinuteTimeFormatter create24Hour() {
        return new MinuteTimeFormatter(true);
    }

    public static boolean isAm(int time) {
        // 720 is 12*60, so minutes before noon count as AM.
        return time < 720;
    }

    /**
     * Hours are zero-padded in both styles. In 12-hour style, 0 prints as "12:00 AM", 720 keeps
     * hour 12 and prints "12:00 PM", and 780 has hour 13, so it prints "01:00 PM".
     */
    private void appendTime(int minuteOfDay) {
        int hour = minuteOfDay / 60;
        int min = minuteOfDay % 60;

        if (use24Hour) {
            if (hour < 10) {
                buffer.append('0');
            }
            buffer.append(hour).append(':');
            if (min < 10) {
                buffer.append('0');
            }
            buffer.append(min);
        } else {
            boolean am = isAm(minuteOfDay);
            if (hour == 0) {
                hour = 12;
            } else if (hour > 12) {
                hour -= 12;
            }
            if (hour < 10) {
                buffer.append('0');
            }
            buffer.append(hour).append(':');

            if (min < 10) {
                buffer.append('0');
            }
            buffer.append(min);

            buffer.append(am ? " AM" : " PM");
        }
    }

    public void setTime(int minuteOfDay) {
        // Resets the buffer, so earlier text read through this object is replaced.
        buffer.setLength(0);
        appendTime(minuteOfDay);
    }

    public void setRange(int fromMinute, int toMinute) {
        buffer.setLength(0);
        appendTime(fromMinute);

        if (!use24Hour) {
            // Both ends in the same half of the day: the AM/PM suffix is shown only once.
            if (isAm(fromMinute) == isAm(toMinute)) {
                // Removes the 3-character " AM" or " PM" just appended. So 540 to 600 gives
                // "09:00–10:00 AM", while 660 to 780 keeps both suffixes: "11:00 AM–01:00 PM".
                buffer.setLength(buffer.length() - 3);
            }
        }
        buffer.append('\u2013');
        appendTime(toMinute);
    }

    @Override
    public char charAt(int position) {
        return buffer.charAt(position);
    }

    @Override
    public int length() {
        return buffer.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return buffer.subSequence(start, end);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
