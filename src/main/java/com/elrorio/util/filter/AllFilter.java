package com.elrorio.util.filter;

/** Accepts every name. */
public class AllFilter extends AcceptAllNameFilter {
}
