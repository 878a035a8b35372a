/*
 * Compiles the regex with java.util.regex.Pattern and wraps the result in a PatternNameFilter. An
 * invalid regex makes compile throw PatternSyntaxException.
 */
package com.elrorio.util.regex;

import com.elrorio.util.filter.NameFilter;
import com.elrorio.util.filter.PatternNameFilter;

import java.util.regex.Pattern;

/**
 * Regular expressions of java.util.regex.
 */
public class StandardRegexFactory implements RegexFactory {

    public NameFilter create(String regex) {
        return new PatternNameFilter(Pattern.compile(regex));
    }
}
