/*
 * Renders bytes as two lowercase hex digits each, with no separators.
 */
package com.elrorio.util;

/** Shows bytes as hexadecimal digits. */
public final class ByteFormatter {

    private ByteFormatter() {
    }

    public static String format(byte[] data) {
        if (data == null) {
            // A null array yields the text "null" instead of throwing.
            return String.valueOf((Object) null);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Masking after the shift drops the sign bits, so byte -1 prints as ff.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
