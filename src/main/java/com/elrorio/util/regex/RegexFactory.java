package com.elrorio.util.regex;

import com.elrorio.util.filter.NameFilter;

/**
 * Makes a name filter from a regular expression.
 */
public interface RegexFactory {

    NameFilter create(String regex);
}
