/*
 * Keeps the last observed time in the app time zone. On each update it reports, as bit flags, what
 * changed since the previous update, and getChangeFlags returns those flags until the next update.
 * It also keeps a calendar for midnight of the current day, rebuilt whenever the date changes. The
 * Context constructor runs the first update, which sets the minute and date bits. After the
 * no-argument constructor, getDayStart returns null until update is called.
 */
package de.dorbefen.pendelbus.util;

import android.content.Context;

import de.dorbefen.pendelbus.AppTimeZone;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeTracker {

    private final Calendar calendar;

    private Calendar dayStart;

    private int lastMinuteOfDay;

    /**
     * -1 makes the first update always see a new date.
     */
    private int lastDayOfYear = -1;

    private int lastYear = -1;

    private int changeFlags;

    /**
     * Starts at Long.MIN_VALUE, so the first reading never counts as the clock going backwards.
     */
    private long lastTimeMillis = Long.MIN_VALUE;

    public TimeTracker() {
        calendar = new GregorianCalendar(AppTimeZone.timeZone);
    }

    public TimeTracker(Context context) {
        this();
        update(context);
    }

    // Change flags: 1 = minute changed, 2 = date changed, 4 = clock went backwards.
    public int update(Context context) {
        changeFlags = 0;
        long timeMillis = UiUtils.currentTimeMillis(context);
        calendar.setTimeInMillis(timeMillis);

        int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // A backward jump sets 5, the minute and backward bits, even when the minute number itself
        // is unchanged.
        if (timeMillis < lastTimeMillis) {
            lastMinuteOfDay = minuteOfDay;
            changeFlags |= 5;
        } else if (minuteOfDay != lastMinuteOfDay) {
            lastMinuteOfDay = minuteOfDay;
            changeFlags |= 1;
        }
        lastTimeMillis = timeMillis;

        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        // A new day sets 3, so a date change also reports a minute change; going from 23:59 to
        // 00:00 yields 1|3 = 3.
        if (year != lastYear || dayOfYear != lastDayOfYear) {
            lastYear = year;
            lastDayOfYear = dayOfYear;
            // The clone keeps the date and zone; only the time-of-day fields are zeroed.
            dayStart = (Calendar) calendar.clone();
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            dayStart.set(Calendar.MILLISECOND, 0);
            changeFlags |= 3;
        }
        return changeFlags;
    }

    public Calendar getDayStart() {
        return dayStart;
    }

    public int getMinuteOfDay() {
        return lastMinuteOfDay;
    }

    public long getLastTimeMillis() {
        return lastTimeMillis;
    }

    public int getChangeFlags() {
        return changeFlags;
    }

    @Override
    public String toString() {
        return DateFormats.formatTimestamp(lastTimeMillis);
    }
}
