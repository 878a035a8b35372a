package com.elrorio.util.filter;

/** Accepts or refuses a file name. */
public interface NameFilter {

    boolean accept(String name);

    /** The same test, under the name some callers use. */
    default boolean accepts(String name) {
        return accept(name);
    }
}
