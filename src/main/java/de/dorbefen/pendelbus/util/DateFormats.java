/*
 * Parses ISO dates into millis, formats timestamps, weekday lists and short dates, and compares
 * calendar days, mostly in the AppTimeZone zone. The static block builds the shared formatters
 * once. Its parse patterns are tried in order by parseIsoDate, which parseMillis builds on. Its
 * RFC 822 pattern serves both formatTimestamp and isValidRfc822Date. Localized short weekday names
 * are loaded on the first formatDayList call and cached.
 */
package de.dorbefen.pendelbus.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.model.Weekdays;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateFormats {

    /**
     * Patterns tried in order by parseIsoDate; the first one that parses wins.
     */
    private static final SimpleDateFormat[] dateFormats;

    private static final SimpleDateFormat rfc822Format;

    private static final SimpleDateFormat mainFormat;

    /**
     * Array from DateFormatSymbols.getShortWeekdays, indexed directly by the day numbers that
     * formatDayList looks up.
     */
    private static String[] shortWeekdays;

    static {
        dateFormats = new SimpleDateFormat[]{
                new SimpleDateFormat("yyyy-MM-dd", Locale.US)
        };

        // Not given the app time zone, so it parses and formats in the JVM default zone;
        // mainFormat is this same instance.
        rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        mainFormat = rfc822Format;

        // Only the parse patterns get the app zone, so a parsed yyyy-MM-dd means midnight of that
        // day there.
        for (SimpleDateFormat sdf : dateFormats) {
            sdf.setTimeZone(AppTimeZone.timeZone);
        }
    }

    public static long parseMillis(String value, long fallback) {
        // Returns fallback for null or empty text, and also for text that no pattern accepts.
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }

        Date d = parseIsoDate(value);
        return d == null ? fallback : d.getTime();
    }

    // Consecutive days are joined into ranges, e.g. "Mon–Fri, Sun".
    public static String formatDayList(int dayList) {
        int[] days = Weekdays.toDayNumbers(dayList);
        if (days.length == 0) {
            return "";
        }

        if (shortWeekdays == null) {
            shortWeekdays = loadShortWeekdays();
        }

        StringBuilder sb = new StringBuilder();

        // Each pass covers one run of consecutive day numbers: j = i + 1, k scans to the first
        // break, and k-- leaves k on the run's last index. For days 2,3,4,6,7: the first run has
        // i=0, k=2 > j=1, so it prints name 2, an en dash, then name 4. The second run has i=3,
        // j=4, k=4, so it prints names 6 and 7 joined by ", ".
        for (int i = 0, j, k; i < days.length; i = k + 1) {
            for (j = k = i + 1; k < days.length && days[k] == days[k - 1] + 1; k++) ;
            k--;
            sb.append(shortWeekdays[days[i]]);
            if (k > i) {
                sb.append(k > j ? "\u2013" : ", ").append(shortWeekdays[days[k]]);
            }
            sb.append(", ");
        }

        // Drops the trailing ", " left by the last run; days is non-empty here, so at least one
        // run was appended.
        sb.setLength(sb.length() - 2);

        return sb.toString();
    }

    public static String formatTimestamp(long millis) {
        // Long.MAX_VALUE prints as "infinity"; any other value goes through the RFC 822 pattern in
        // the default zone.
        if (millis == Long.MAX_VALUE) {
            return "infinity";
        }
        Date d = new Date(millis);
        return mainFormat.format(d);
    }

    public static String formatDate(Context context, long timestamp) {
        Formatter f = new Formatter(new StringBuilder());
        // Start equals end, so DateUtils formats a single day: weekday and date without the year,
        // in the app zone.
        return DateUtils.formatDateRange(context, f, timestamp, timestamp,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE,
                AppTimeZone.timeZoneId).toString();
    }

    public static String formatIsoDate(Calendar calendar) {
        // Uses its own formatter per call; only the calendar's millis are used, so its zone is
        // ignored and the date printed is the one in the app zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(AppTimeZone.timeZone);
        return sdf.format(new Date(calendar.getTimeInMillis()));
    }

    public static Calendar newCalendar() {
        return new GregorianCalendar(AppTimeZone.timeZone);
    }

    public static Date parseIsoDate(String s) {
        for (SimpleDateFormat sdf : dateFormats) {
            try {
                // parse(String) succeeds once a leading part of the text matches, so trailing text
                // after a valid date is accepted.
                return sdf.parse(s);
            } catch (ParseException ignore) {
                // try another one
            }
        }
        return null;
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Compares year and day of year as each calendar sees them, so calendars in different
        // zones can disagree for the same instant.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isValidRfc822Date(String val) {
        boolean validDate;
        try {
            //noinspection ConstantConditions
            validDate = rfc822Format.parse(val) != null;
        } catch (Exception e) {
            // Any exception, including one from null input, yields false.
            validDate = false;
        }
        return validDate;
    }

    /**
     * Uses the default locale and strips one trailing "." from each name; entries without it are
     * left as they are.
     */
    private static String[] loadShortWeekdays() {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getShortWeekdays();
        String end = ".";
        for (int i = 0; i < weekdays.length; i++) {
            if (weekdays[i].endsWith(end)) {
                weekdays[i] = weekdays[i].substring(0, weekdays[i].length() - end.length());
            }
        }

        return weekdays;
    }
}
