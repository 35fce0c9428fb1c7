/*
 * Makes a 16-hex-digit key from a string's hashCode and its length, eight digits each. For
 * example, "ab" has hashCode 3105 and length 2, giving "00000c2100000002".
 */
package de.dorbefen.pendelbus.util;

import java.util.Locale;

public class HashUtils {
    public static String hashString(final String s) {
        return String.format(Locale.US, "%08x%08x", s.hashCode(), s.length());
    }
}
