package com.elrorio.util;

/** Formats a byte count in the largest fitting unit. */
public final class ByteSizes {

    private ByteSizes() {
    }

    public static String format(long bytes) {
        return SizeFormat.format(bytes, "#,##0.##");
    }
}
