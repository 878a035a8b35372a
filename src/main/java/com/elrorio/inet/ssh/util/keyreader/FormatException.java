package com.elrorio.inet.ssh.util.keyreader;

/** Key file content that a format cannot read. */
public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }
}
