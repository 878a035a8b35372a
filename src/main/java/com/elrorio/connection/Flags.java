package com.elrorio.connection;

/** A transfer that was aborted or failed. */
public class Flags extends Exception {

    public Flags(String message) {
        super(message);
    }

    public Flags(Throwable cause) {
        super(cause);
    }

    public Flags(String message, Throwable cause) {
        super(message, cause);
    }
}
