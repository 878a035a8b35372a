package com.elrorio.filetransfer;

import com.elrorio.util.filter.GlobNameFilter;
import com.elrorio.util.filter.NameFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Compresses files whose name matches one of the wildcard patterns and whose size reaches the
 * threshold (none for any size).
 */
public class PatternCompressionDecisionService implements CompressionDecisionService {

    public static final String[] DEFAULT_PATTERNS = {"*.txt", "*.log", "*.csv", "*.xml", "*.htm*", "*.json", "*.sql"};

    /** The default size threshold in bytes. */
    public static final Long DEFAULT_MODE = 1024L;

    private final Long threshold;
    private final List<NameFilter> filters = new ArrayList<NameFilter>();

    public PatternCompressionDecisionService(Long threshold, String... patterns) {
        this.threshold = threshold;
        for (String pattern : patterns) {
            filters.add(new GlobNameFilter(pattern));
        }
    }

    public boolean shouldCompress(String name, long size) {
        if (threshold != null && size < threshold) {
            return false;
        }
        for (NameFilter filter : filters) {
            if (filter.accept(name)) {
                return true;
            }
        }
        return false;
    }
}
