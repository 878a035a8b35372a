package com.elrorio.inet.encoding2.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A two-way byte stream, such as an SSH channel. */
public interface Connection {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close();

    boolean isClosed();
}
