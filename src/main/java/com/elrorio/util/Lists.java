/*
 * Builds a modifiable ArrayList from varargs; a null array yields an empty list instead of an
 * exception.
 */
package com.elrorio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** List helpers. */
public final class Lists {

    private Lists() {
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
    }
}
