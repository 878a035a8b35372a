/*
 * Wraps an array in a fixed-size list view and returns that list's iterator.
 */
package com.elrorio.collect;

import java.util.Arrays;
import java.util.Iterator;

/** Iterates an array. */
public final class ArrayAdapter {

    private ArrayAdapter() {
    }

    public static <T> Iterator<T> asIterator(T[] items) {
        return Arrays.asList(items).iterator();
    }
}
