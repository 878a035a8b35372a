package com.elrorio.inet.client;

/**
 * Told how many bytes of a transfer have passed.
 */
public interface ProgressListener {

    ProgressListener NONE = bytes -> {
    };

    void bytesTransferred(long bytes);
}
