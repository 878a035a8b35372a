package com.elrorio.collect;

/** Iterates int values. */
public interface IntIterator {

    boolean hasNext();

    int next();
}
