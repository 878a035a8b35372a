package com.elrorio.inet.encoding;

/** Marker for the header-bearing MIME types. */
public interface Header {
}
