/*
 * Converts throwables to IOException and stack traces to text.
 */
package com.elrorio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/** Exception helpers. */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static IOException toIOException(Throwable throwable) {
        // An IOException is returned as it is; anything else becomes the cause of a new
        // IOException.
        return throwable instanceof IOException ? (IOException) throwable : new IOException(throwable);
    }

    public static String stackTraceOf(Throwable throwable) {
        StringWriter out = new StringWriter();
        // Printing into a StringWriter captures the whole trace as text, including any causes.
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
