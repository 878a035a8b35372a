package com.elrorio.io.crypto;

import java.io.IOException;

/** A stream could not be set up. */
public class StreamException extends IOException {

    public StreamException(Throwable cause) {
        super(cause);
    }
}
