/*
 * Implements Filter by accepting every name, null included, without looking at it.
 */
package com.elrorio.util.filter;

/** Accepts every name. */
public class AcceptAllNameFilter implements Filter {

    public boolean accept(String name) {
        return true;
    }
}
