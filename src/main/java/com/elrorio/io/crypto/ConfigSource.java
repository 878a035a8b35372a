package com.elrorio.io.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A place that settings are read from and written to. */
public interface ConfigSource {

    boolean readAllowed();

    boolean writeAllowed();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
