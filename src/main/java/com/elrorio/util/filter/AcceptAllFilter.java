package com.elrorio.util.filter;

/** Accepts every name. */
public class AcceptAllFilter extends AcceptAllNameFilter {
}
