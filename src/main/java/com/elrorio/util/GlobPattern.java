/*
 * Compiles a glob into a regular expression once, then tests whole names against it.
 */
package com.elrorio.util;

import java.util.regex.Pattern;

/** A file name pattern: {@code *} matches any run of characters, {@code ?} any one character. */
public class GlobPattern {

    private final String glob;
    private final Pattern pattern;

    public GlobPattern(String glob) {
        Assertions.notNull(glob);
        this.glob = glob;
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        // Runs of ordinary characters are gathered and quoted as one block, so regex characters
        // such as '.' match literally: "a.*" becomes a quoted "a." followed by ".*".
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets * and ? match line breaks too, and matches() requires the whole name to fit.
        this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    public boolean matches(String name) {
        return pattern.matcher(name).matches();
    }

    @Override
    public String toString() {
        return glob;
    }
}
