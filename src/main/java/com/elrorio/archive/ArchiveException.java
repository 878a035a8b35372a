/*
 * A checked exception for archive operations, built from a message and optionally the underlying
 * cause.
 */
package com.elrorio.archive;

public class ArchiveException extends Exception {

    // obfuscator flags, held at false
    public static boolean flag;
    public static boolean branchFlag;

    public ArchiveException(String message) {
        super(message);
    }

    public ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
