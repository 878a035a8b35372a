/*
 * Matches file names against a java.util.regex.Pattern.
 */
package com.elrorio.util.filter;

import java.util.regex.Pattern;

public class PatternNameFilter implements NameFilter {

    private final Pattern pattern;
    private static final String strings;

    static {
        // decode the masked string constant
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 == 0 ? 117 : i % 5 == 1 ? 48 : i % 5 == 2 ? 1 : i % 5 == 3 ? 82 : 127);
        }
        strings = new String(chars).intern();
    }

    /**
     * Pattern instances are immutable, so one filter can be shared across threads.
     */
    public PatternNameFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Uses matches rather than find, so the whole name must match: "a.c" accepts "abc" but not
     * "xabc.txt".
     */
    public boolean accept(String name) {
        return pattern.matcher(name).matches();
    }

    @Override
    public String toString() {
        return strings + pattern + '}';
    }
}
