package com.elrorio.inet.s3;

/** An S3 operation failed; the cause is the client's exception. */
public class S3Exception extends Exception {

    public S3Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
