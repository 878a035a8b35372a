/*
 * Parses a comma-separated list into ValueEntry objects in input order; each item's text before an
 * angle-bracketed part becomes the name, and the text inside becomes the value.
 */
package com.elrorio.inet.mail;

import java.util.Enumeration;
import java.util.Vector;

/** Splits a list such as {@code name <value>, other <value2>, plain} into its entries. */
public class ValueList {
    private final Vector<ValueEntry> entries = new Vector<>();

    public ValueList(String list) {
        for (String item : list.split(",")) {
            int open = item.indexOf('<');
            int close = item.indexOf('>', open + 1);
            // For example, "Ann <v1>, v2" gives ("Ann", "v1") and (null, "v2"). An item without a
            // bracket pair becomes a nameless entry. Blank items, such as the one after a trailing
            // comma, are dropped.
            if (open >= 0 && close > open)
                entries.add(new ValueEntry(item.substring(0, open).trim(), item.substring(open + 1, close).trim()));
            else if (item.trim().length() > 0)
                entries.add(new ValueEntry(null, item.trim()));
        }
    }

    public Enumeration elements() {
        return entries.elements();
    }
}
