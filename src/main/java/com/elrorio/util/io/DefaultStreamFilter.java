package com.elrorio.util.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterOutputStream;

/**
 * Compression of a transfer: the sender reads its input deflated, the receiver inflates what it
 * writes.
 */
public class DefaultStreamFilter implements StreamFilter {

    public InputStream apply(InputStream input) {
        return new DeflaterInputStream(input);
    }

    public OutputStream apply(OutputStream output) {
        return new InflaterOutputStream(output);
    }
}
