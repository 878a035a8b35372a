package com.elrorio.filetransfer;

import java.io.File;

/**
 * Upload progress of a resumed upload of the given file.
 */
class UploadResumeListener extends UploadProgressListener {

    private final File file;

    UploadResumeListener(WebDavFileTransfer transfer, File file) {
        super(transfer);
        this.file = file;
    }

    @Override
    protected File file() {
        return file;
    }
}
