/*
 * Walks a ByteBuf from a moving position: each call cuts the bytes up to the next separator match
 * and steps past it, and when no match remains the rest becomes the last token and the tokenizer
 * is done. Separator tokens, when asked for, are held in pendingSeparator and returned on the
 * following call, before the next search.
 */
package com.elrorio.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Splits a ByteBuf at a separator, returning empty tokens too. With {@code whole} the separator is
 * one byte sequence, otherwise each of its bytes separates; with {@code returnSeparators} the
 * separators are returned as tokens of their own.
 */
public class ByteTokenizer implements Enumeration<Object> {
    private final ByteBuf buffer;
    private final byte[] separator;
    private final boolean whole;
    private final boolean returnSeparators;
    private int position;
    private boolean done;
    private ByteBuf pendingSeparator;

    public ByteTokenizer(ByteBuf buffer, byte[] separator) {
        this(buffer, separator, false);
    }

    public ByteTokenizer(ByteBuf buffer, byte[] separator, boolean whole) {
        this(buffer, separator, whole, false);
    }

    public ByteTokenizer(ByteBuf buffer, byte[] separator, boolean whole, boolean returnSeparators) {
        this.buffer = buffer;
        this.separator = separator;
        this.whole = whole;
        this.returnSeparators = returnSeparators;
    }

    @Override
    public boolean hasMoreElements() {
        // Stays true after the last data token while a separator token is still waiting.
        return !done || pendingSeparator != null;
    }

    @Override
    public Object nextElement() {
        return next();
    }

    public ByteBuf nextToken() {
        return next();
    }

    public ByteBuf next() {
        if (pendingSeparator != null) {
            ByteBuf separatorToken = pendingSeparator;
            pendingSeparator = null;
            return separatorToken;
        }
        // Reached only after the final remainder has been returned.
        if (done) throw new NoSuchElementException();
        int end = whole ? buffer.indexOf(separator, position) : indexOfAny();
        if (end < 0) {
            done = true;
            // An empty remainder still yields a token, so "a," split on ',' gives "a" and then an
            // empty token.
            return buffer.tail(position);
        }
        // In any-byte mode each match consumes one byte, so two adjacent separators yield an empty
        // token between them.
        int separatorLength = whole ? separator.length : 1;
        ByteBuf token = buffer.slice(position, end);
        if (returnSeparators) pendingSeparator = buffer.slice(end, end + separatorLength);
        position = end + separatorLength;
        return token;
    }

    private int indexOfAny() {
        int first = -1;
        for (byte b : separator) {
            // Searches once per separator byte from the current position and keeps the nearest
            // hit: separators ";," over "a,b;c" from 0 find ',' at 1.
            int i = buffer.indexOf(new byte[] { b }, position);
            if (i >= 0 && (first < 0 || i < first)) first = i;
        }
        return first;
    }
}
