package com.elrorio.filetransfer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import com.elrorio.util.IoUtils;

/**
 * PUTs what is written to a transfer's output stream. From an offset, the remote file's first bytes are kept.
 */
class UploadStreamThread extends Thread {

    private final WebDavFileTransfer transfer;
    private final String path;
    private final InputStream input;
    private final long offset;

    UploadStreamThread(WebDavFileTransfer transfer, String path, InputStream input, long offset) {
        this.transfer = transfer;
        this.path = path;
        this.input = input;
        this.offset = offset;
    }

    @Override
    public void run() {
        try {
            InputStream data = input;
            if (offset > 0) {
                try (InputStream head = WebDavFileTransfer.resourceOf(transfer).getMethodData(path, 0L)) {
                    data = new SequenceInputStream(new ByteArrayInputStream(head.readNBytes((int) offset)), input);
                }
            }
            WebDavFileTransfer.resourceOf(transfer).putMethod(path, data);
        } catch (Exception e) {
            // closing the pipe below makes the writer fail
        } finally {
            IoUtils.closeQuietly(input);
        }
    }
}
