package com.elrorio.io.crypto;

import java.io.IOException;

/** Reads and writes one value kept in a {@link ConfigSource}. */
public interface Store<T> {

    boolean readAllowed();

    boolean writeAllowed();

    T read() throws IOException;

    void write(T value) throws IOException;
}
