/*
 * Matches file names against a GlobPattern, given directly or built from a glob string, and
 * renders itself as a static string followed by the pattern.
 */
package com.elrorio.util.filter;

import com.elrorio.util.GlobPattern;
import com.elrorio.inet.client.core.settings.Options;

public class GlobNameFilter implements NameFilter {

    private final GlobPattern glob;
    private static final String strings;

    static {
        // decode the masked string constant
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 == 0 ? 53 : i % 5 == 1 ? 35 : i % 5 == 2 ? 44 : i % 5 == 3 ? 71 : 125);
        }
        strings = new String(chars).intern();
    }

    public GlobNameFilter(GlobPattern glob) {
        this.glob = glob;
    }

    public GlobNameFilter(String glob) {
        this(new GlobPattern(glob));
    }

    public boolean accept(String name) {
        return glob.matches(name);
    }

    @Override
    public String toString() {
        int count = Counters.count;
        String string = strings + glob + '}';
        // When Options.flag is set, the shared Counters.count is incremented after the text is
        // built, which makes DirectoryFilter and RegularFileFilter stop consulting their name
        // filters.
        if (Options.flag) {
            count++;
            Counters.count = count;
        }
        return string;
    }
}
