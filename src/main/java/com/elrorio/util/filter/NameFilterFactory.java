package com.elrorio.util.filter;

/** Makes a name filter from a mask. */
public interface NameFilterFactory {

    NameFilter create(String mask) throws Exception;
}
