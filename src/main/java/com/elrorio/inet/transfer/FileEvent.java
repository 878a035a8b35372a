package com.elrorio.inet.transfer;

import com.elrorio.filetransfer.FileTransferErrorEvent;

/**
 * A file transfer that failed, told by the transfer threads: the same event as
 * {@link FileTransferErrorEvent} (kind 0 upload, 1 download).
 */
public class FileEvent extends FileTransferErrorEvent
{
    public FileEvent(Object source, String fileName, String directory, String path, int kind) {
        super(source, fileName, directory, path, kind);
    }
}
