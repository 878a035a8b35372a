/*
 * Static helpers for copying byte arrays and turning int, long and Object arrays into bracketed
 * text.
 */
package com.elrorio.util;

import java.util.Arrays;

/** Array helpers. */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Copies into dst and returns that same dst array, so the call can be used inside an
     * expression; bounds errors come from System.arraycopy.
     */
    public static byte[] copyArray(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
        return dst;
    }

    public static byte[] copyRange(byte[] src, int from, int to) {
        return Arrays.copyOfRange(src, from, to);
    }

    public static String toHexString(int[] items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.length; i++) {
            // Each element is printed in lowercase hex without leading zeros, and negative values
            // print in two's-complement form: -1 becomes ffffffff. An empty array yields "[]".
            sb.append(i == 0 ? "" : ", ").append(Integer.toHexString(items[i]));
        }
        return sb.append(']').toString();
    }

    public static String toHexString(long[] items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(Long.toHexString(items[i]));
        }
        return sb.append(']').toString();
    }

    public static String arrayToString(Object[] items) {
        return Arrays.toString(items);
    }
}
