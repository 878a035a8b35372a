package com.elrorio.inet.client.protocol.message;

import com.elrorio.inet.client.protocol.messages.FileAttributes;

/**
 * The attributes of a file or folder.
 */
public class FileInfoResponse extends Message {

    public final FileAttributes info;

    public FileInfoResponse(FileAttributes info) {
        this.info = info;
    }
}
