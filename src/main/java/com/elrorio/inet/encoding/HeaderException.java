package com.elrorio.inet.encoding;

/** A header or MIME part could not be parsed or built. */
public class HeaderException extends Exception {

    public HeaderException(String message) {
        super(message);
    }

    public HeaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
