package de.dorbefen.pendelbus.model;

import java.util.Arrays;
import java.util.Collection;

/**
 * Example with a 23-int array: countStops gives (23 - 8) / 5 = 3, and getStop for stop 0 reads
 * index 12.
 */
public abstract class TimeTableCodec {
    public static final int[] EMPTY = new int[0];

    public abstract Collection<int[]> findTimeTables(int from, int to);

    public static int getFlags(int[] tts) {
        return tts[0];
    }

    /**
     * Changes the array in place.
     */
    public static void clearFlag(int[] tts, int flag) {
        tts[0] &= ~flag;
    }

    /**
     * Field 1, the search cost, depends on where the search started, so it is not compared.
     */
    public static boolean sameTimetable(int[] first, int[] second) {
        return first.length == second.length && first[0] == second[0]
                && Arrays.equals(Arrays.copyOfRange(first, 2, first.length), Arrays.copyOfRange(second, 2, second.length));
    }

    public static int getDepartureTime(int[] tts) {
        return tts[6];
    }

    public static int getStop(int[] tts, int stopIdx) {
        return tts[(stopIdx + 1) * 5 + 6 + 1];
    }

    public static int getArrivalTime(int[] tts) {
        // Reads the second-to-last entry, the last leg's arrival.
        return tts[tts.length - 2];
    }

    public static int countStops(int[] tt) {
        return (tt.length - 6 - 2) / 5;
    }

    public static int getCost(int[] tt) {
        return tt[1];
    }
}
