/*
 * String helpers for emptiness tests, charset conversion that rethrows unknown charset names as
 * IllegalArgumentException, and splitting with optional empty tokens.
 */
package com.elrorio.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** String helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean hasText(String s) {
        // Blank strings such as "  " fail here but pass isNotEmpty.
        return s != null && !s.trim().isEmpty();
    }

    public static byte[] toBytes(String s, String charset) {
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String decode(byte[] data, String charset) {
        try {
            // A null charset falls back to the platform default.
            return charset == null ? new String(data) : new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Splits at any of the delimiter characters; empty tokens are kept only when asked. */
    public static String[] split(String s, String delimiters, boolean keepEmpty) {
        List<String> parts = new ArrayList<>();
        // With keepEmpty the tokenizer also returns each delimiter as a one-character token, which
        // the loop uses to find empty fields.
        StringTokenizer tokens = new StringTokenizer(s, delimiters, keepEmpty);
        boolean lastWasDelimiter = true;
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (keepEmpty && token.length() == 1 && delimiters.indexOf(token.charAt(0)) >= 0) {
                // A delimiter at the start or right after another marks an empty field: ",a,,b"
                // gives "", "a", "", "b".
                if (lastWasDelimiter) {
                    parts.add("");
                }
                lastWasDelimiter = true;
            } else {
                parts.add(token);
                lastWasDelimiter = false;
            }
        }
        // A trailing delimiter adds a final empty field, so "a," gives "a" and "", while an empty
        // input yields no parts at all.
        if (keepEmpty && lastWasDelimiter && !parts.isEmpty()) {
            parts.add("");
        }
        return parts.toArray(new String[0]);
    }
}
