package com.elrorio.io.crypto;

/** A {@link StreamReader}, under the name some callers use. */
public interface StreamLoader<T> extends StreamReader<T> {
}
