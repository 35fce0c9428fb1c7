package de.dorbefen.pendelbus.model;

import java.util.Arrays;
import java.util.Collection;

/**
 * Example with a 23-int array: countStops gives (23 - 8) / 5 = 3, and getStopTime for stop 0 reads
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
    public static boolean sameTimetable(int[] tt1, int[] tt2) {
        return tt1.length == tt2.length && tt1[0] == tt2[0]
                && Arrays.equals(Arrays.copyOfRange(tt1, 2, tt1.length), Arrays.copyOfRange(tt2, 2, tt2.length));
    }

    public static int getDayMask(int[] tts) {
        return tts[6];
    }

    public static int getStopTime(int[] tts, int stopIdx) {
        return tts[(stopIdx + 1) * 5 + 6 + 1];
    }

    public static int getLastField(int[] tts) {
        // Reads the second-to-last entry.
        return tts[tts.length - 2];
    }

    public static int countStops(int[] tt) {
        return (tt.length - 6 - 2) / 5;
    }

    public static int getLineId(int[] tt1) {
        return tt1[1];
    }
}
