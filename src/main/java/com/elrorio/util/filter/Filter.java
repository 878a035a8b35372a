package com.elrorio.util.filter;

/** A name filter handed out by a {@link FilterFactory}. */
public interface Filter extends NameFilter {
}
