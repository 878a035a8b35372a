package com.elrorio.util;

import java.io.IOException;
import java.io.InputStream;

/** Reads an HTTP response head (status line and headers) and leaves the body in the stream. */
public class ResponseReader {

    private static final byte[] END_OF_HEAD = {'\r', '\n', '\r', '\n'};

    private final InputStream in;

    public ResponseReader(InputStream in) {
        Assertions.notNull(in);
        this.in = in;
    }

    /** The head without its closing blank line, or null if the stream ended at once. */
    public String readResponse() throws IOException {
        byte[] head = IoUtils.readUntil(in, END_OF_HEAD, false);
        return head == null ? null : new String(head, "ISO-8859-1");
    }
}
