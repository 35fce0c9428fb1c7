/*
 * Static helpers on 64-bit longs: finding the lowest set bit, building masks, and packing two ints
 * into one long and back.
 */
package de.dorbefen.pendelbus.support.bits;

/**
 * Implements bit packing helpers.
 */
public class BitPacking {

    public static int lowestSetBit(long value) {
        if (value == 0L)
            return -1;
        int n = 0;
        while ((value & 0x1) == 0) {
            n++;
            value >>>= 1;
        }
        return n;
    }

    public static long bitMask(int n) {
        return 1L << n;
    }

    public static long pack(int high, int low) {
        // low is masked to 32 bits so its sign bits cannot overwrite high; pack(1, -1) gives
        // 0x00000001FFFFFFFF.
        return ((long) high << 32) | (low & 0xFFFFFFFFL);
    }

    public static int lowInt(long l) {
        return (int) (l & 0xFFFFFFFFL);
    }

    public static long lowBitsMask(int nbits) {
        return (-1L) >>> (64 - nbits);
    }

    public static int highInt(long val) {
        return (int) (val >>> 32);
    }

}
