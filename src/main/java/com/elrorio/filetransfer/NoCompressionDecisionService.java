/*
 * Compression policy that declines compression for every file, whatever its name or size.
 */
package com.elrorio.filetransfer;

/**
 * Never compresses.
 */
public class NoCompressionDecisionService implements CompressionDecisionService {

    public boolean shouldCompress(String name, long size) {
        return false;
    }
}
