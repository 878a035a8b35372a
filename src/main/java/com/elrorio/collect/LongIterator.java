package com.elrorio.collect;

/** Iterates long values. */
public interface LongIterator {

    boolean hasNext();

    long next();
}
