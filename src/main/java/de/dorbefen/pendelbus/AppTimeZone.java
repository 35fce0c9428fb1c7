/*
 * Holds the app-wide Berlin time zone and its id as constants.
 */
package de.dorbefen.pendelbus;

import java.util.TimeZone;

public class AppTimeZone {
    public static final TimeZone timeZone = TimeZone.getTimeZone("Europe/Berlin");
    /**
     * The id is read back from the zone object, so it is the id that the zone lookup reports.
     */
    public static final String timeZoneId = timeZone.getID();
}
