/*
 * Adapts a java.util.Enumeration to Iterable so it can drive a for-each loop, handing out an
 * EnumerationIterator on each iterator() call. Every iterator wraps the same enumeration object,
 * and Enumeration offers no way to restart.
 */
package com.elrorio.util;

import com.elrorio.collect.EnumerationIterator;

import java.util.Enumeration;
import java.util.Iterator;

public class EnumerationIterable<T> implements Iterable<T> {

    @SuppressWarnings({"unchecked"})
    public static <T> Iterable<T> fromEnumeration(Enumeration enumeration) {
        return new EnumerationIterable(enumeration);
    }

    private final Enumeration<T> enumeration;

    private static final String label;

    // XOR-decodes the toString prefix
    static {
        // Each character is XORed with a key chosen by its position modulo 5, and the interned
        // result is kept in label for toString.
        char[] chars = "".toCharArray();
        for (int c = 0; c < chars.length; c++) {
            int a;
            switch (c % 5) {
                case 0:
                    a = 21;
                    break;
                case 1:
                    a = 24;
                    break;
                case 2:
                    a = 56;
                    break;
                case 3:
                    a = 68;
                    break;
                default:
                    a = 96;
            }
            chars[c] = (char) (chars[c] ^ a);
        }
        label = new String(chars).intern();
    }

    public EnumerationIterable(Enumeration<T> enumeration) {
        Assertions.notNull(enumeration);
        this.enumeration = enumeration;
    }

    public Iterator<T> iterator() {
        return new EnumerationIterator<T>(enumeration);
    }

    @Override
    public String toString() {
        return label + enumeration + '}';
    }

    /**
     * Gives other code in this package direct access to the wrapped enumeration.
     */
    static Enumeration getEnumeration(EnumerationIterable iterable) {
        return iterable.enumeration;
    }
}
