package com.elrorio.util.filter;

/** Reads the mask as a wildcard pattern that must match the whole name. */
public class MatchAllFilterFactory extends DefaultNameFilterFactory {
}
