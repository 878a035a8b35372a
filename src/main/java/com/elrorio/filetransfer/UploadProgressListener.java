package com.elrorio.filetransfer;

import java.io.File;

import org.apache.webdav.lib.WebdavListener;
import org.apache.webdav.lib.WebdavProgressEvent;

/**
 * Passes the progress of a WebDAV PUT on to the transfer's listeners as upload progress of the file under way.
 */
class UploadProgressListener implements WebdavListener {

    private final WebDavFileTransfer transfer;

    UploadProgressListener(WebDavFileTransfer transfer) {
        this.transfer = transfer;
    }

    protected File file() {
        return WebDavFileTransfer.currentFileOf(transfer);
    }

    public void progress(WebdavProgressEvent event) {
        File file = file();
        transfer.fireEvent(new FileTransferProgressEvent(transfer, file.getName(), transfer.getDir(),
                file.getAbsolutePath(), 0, event.getBytes(), event.getBytes(), file.length()));
    }
}
