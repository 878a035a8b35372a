package com.elrorio.util.filter;

/** Reads the mask as a wildcard pattern ({@code *} and {@code ?}). */
public class DefaultNameFilterFactory implements NameFilterFactory {

    public NameFilter create(String mask) {
        return new GlobNameFilter(mask);
    }
}
