package de.dorbefen.pendelbus.support.bits;

/**
 * Format and display minute values.
 */
public class TimeFormat {

    private static boolean enabled = true;

    /**
     * @param minutes A value of type 17 (= 17 minutes after 12 am) or 650 (=
     *                10:50 am)
     * @return a String in the form hh:mm. 17 becomes 00:17, and 650 => 10:50
     */
    public static String formatMinutes(int minutes) {
        // 650 gives hour 10 and m 50, so "10:50". Hours are not wrapped at 24: 1500 gives "25:00".
        int hour = minutes / 60;
        int m = minutes - (hour * 60);

        StringBuilder sb = new StringBuilder();
        if (hour < 10)
            sb.append('0');
        sb.append(hour);
        sb.append(':');
        if (m < 10)
            sb.append('0');
        sb.append(m);

        return sb.toString();
    }
}
