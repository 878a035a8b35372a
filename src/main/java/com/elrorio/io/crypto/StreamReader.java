package com.elrorio.io.crypto;

import java.io.IOException;
import java.io.InputStream;

/** Builds a value from a stream. */
public interface StreamReader<T> {

    T load(InputStream in) throws IOException;
}
