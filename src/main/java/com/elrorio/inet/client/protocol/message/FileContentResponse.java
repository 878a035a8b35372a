/*
 * Carries a byte array from the server, kept as the very array passed in.
 */
package com.elrorio.inet.client.protocol.message;

/**
 * A file's MD5 checksum.
 */
public class FileContentResponse extends Message {

    public final byte[] content;

    public FileContentResponse(byte[] content) {
        this.content = content;
    }
}
