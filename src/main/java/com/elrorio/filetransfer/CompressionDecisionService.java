package com.elrorio.filetransfer;

/**
 * Decides whether a file goes compressed over the accelerated protocol's data channel.
 */
public interface CompressionDecisionService {

    boolean shouldCompress(String name, long size);
}
