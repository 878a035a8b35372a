package com.elrorio.io.crypto;

/** A {@link Store} that can be moved to another source. */
public interface Storage<T> extends Store<T> {

    Storage<T> withEndpoint(ConfigSource endpoint);
}
