package com.elrorio.util.filter;

/** Reads the mask as a wildcard pattern ({@code *} and {@code ?}). */
public class DefaultFilterFactory implements FilterFactory {

    public Filter create(String mask) {
        return new GlobNameFilter(mask)::accept;
    }
}
