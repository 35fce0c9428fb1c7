/*
 * Joins strings or character sequences with a delimiter, either into a new result or appended to a
 * caller's StringBuilder. It also formats a map of string lists as text of the form
 * "key=>a,b;key2=>c", with the keys sorted. Each join appends an item and then the delimiter, and
 * afterwards cuts the last delimiter off by its length. formatMultiMap goes through
 * appendMultiMap, which calls joinStrings for each value list.
 */
package de.dorbefen.pendelbus.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TextJoiner {

    public static CharSequence joinCharSequences(CharSequence[] array, CharSequence delimiter) {
        if (array == null || array.length == 0) {
            return "";
        }
        // 8 characters per element is only a starting capacity; the builder still grows as needed.
        int estimatedStringLength = array.length * 8;
        return joinCharSequences(new StringBuilder(estimatedStringLength), array, delimiter);
    }

    public static String formatMultiMap(Map<String, List<String>> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(256);
        appendMultiMap(sb, map);
        return sb.toString();
    }

    public static StringBuilder joinStrings(StringBuilder sb, Collection<String> strings, String delimiter) {
        if (strings == null || strings.isEmpty()) {
            return sb;
        }

        sb.ensureCapacity(sb.length() + (strings.size() * 8));
        for (String s : strings) {
            sb.append(s).append(delimiter);
        }
        // The loop put a delimiter after every item; ["a","b"] with ", " gives "a, b, " and then
        // "a, b".
        sb.setLength(sb.length() - delimiter.length());
        return sb;
    }

    public static StringBuilder appendMultiMap(StringBuilder sb, Map<String, List<String>> map) {
        if (map == null || map.isEmpty()) {
            return sb;
        }

        // Sorting makes the output order independent of the map's iteration order.
        ArrayList<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            sb.append(key).append("=>");
            // A null or empty list leaves just "key=>" before the ';'.
            joinStrings(sb, map.get(key), ",").append(';');
        }
        // Drops the final ';'; {b=[2], a=[1,3]} gives "a=>1,3;b=>2".
        sb.setLength(sb.length() - 1);
        return sb;
    }

    public static StringBuilder joinCharSequences(StringBuilder sb, CharSequence[] array, CharSequence delimiter) {
        if (array == null || array.length == 0) {
            return sb;
        }
        sb.ensureCapacity(sb.length() + (array.length * 8));
        for (CharSequence cs : array) {
            sb.append(cs).append(delimiter);
        }
        sb.setLength(sb.length() - delimiter.length());
        return sb;
    }
}
