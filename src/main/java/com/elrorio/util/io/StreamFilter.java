package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the streams of a transfer: the sending side's input and the receiving side's output.
 */
public interface StreamFilter {

    InputStream apply(InputStream input) throws IOException;

    OutputStream apply(OutputStream output) throws IOException;
}
