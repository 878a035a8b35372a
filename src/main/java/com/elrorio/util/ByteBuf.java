/*
 * Keeps bytes in a backing array where only the first length bytes count, and offers linear
 * searches, copying slices and appends that grow the array. Each slice or tail is a new ByteBuf
 * over its own copy, so later appends to either one leave the other unchanged. Text methods
 * convert through a named charset and throw UnsupportedEncodingException for unknown names.
 */
package com.elrorio.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A growable byte buffer with the search, slice and append operations the MIME parser uses.
 * (The MIME code also names it ByteArray: slice/subArray and tail/skip are the same operations.)
 */
public class ByteBuf {
    private byte[] bytes;
    private int length;

    public ByteBuf() {
        // An empty buffer starts with room for 64 bytes; length stays 0.
        bytes = new byte[64];
    }

    public ByteBuf(byte[] data) {
        // The array is cloned, so the caller may reuse data afterwards.
        bytes = data.clone();
        length = data.length;
    }

    public int length() {
        return length;
    }

    public int indexOf(byte b) {
        for (int i = 0; i < length; i++)
            if (bytes[i] == b) return i;
        return -1;
    }

    public int indexOf(byte[] pattern) {
        return indexOf(pattern, 0);
    }

    public int indexOf(byte[] pattern, int from) {
        // The loop stops where the pattern would run past length; an empty pattern matches at from
        // whenever from is at most length.
        for (int i = from; i <= length - pattern.length; i++)
            if (matchesAt(pattern, i)) return i;
        return -1;
    }

    public int indexOf(String text, String charset) throws UnsupportedEncodingException {
        return indexOf(text.getBytes(charset));
    }

    public boolean startsWith(String text, String charset) throws UnsupportedEncodingException {
        byte[] pattern = text.getBytes(charset);
        // The length test comes first so matchesAt never reads past the content.
        return pattern.length <= length && matchesAt(pattern, 0);
    }

    private boolean matchesAt(byte[] pattern, int at) {
        for (int j = 0; j < pattern.length; j++)
            if (bytes[at + j] != pattern[j]) return false;
        return true;
    }

    public ByteBuf slice(int from, int to) {
        // Copies from inclusive to exclusive, so slice(2, 5) yields 3 bytes.
        return new ByteBuf(Arrays.copyOfRange(bytes, from, to));
    }

    public ByteBuf subArray(int from, int to) {
        return slice(from, to);
    }

    public ByteBuf tail(int from) {
        return slice(from, length);
    }

    public ByteBuf skip(int count) {
        return tail(count);
    }

    public void append(byte[] data) {
        if (length + data.length > bytes.length)
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, length + data.length));
        System.arraycopy(data, 0, bytes, length, data.length);
        length += data.length;
    }

    public void append(ByteBuf other) {
        append(other.toByteArray());
    }

    public void append(char c) {
        // Only the low 8 bits of the char are kept, so characters above 255 lose their high byte.
        append(new byte[] { (byte) c });
    }

    public void append(String text, String charset) throws UnsupportedEncodingException {
        append(text.getBytes(charset));
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, length);
    }

    public String toString(String charset) throws UnsupportedEncodingException {
        return new String(bytes, 0, length, charset);
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset.
        return new String(bytes, 0, length);
    }
}
