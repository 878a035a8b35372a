package com.elrorio.ftpapplet;

import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.FileTransferException;
import com.elrorio.ftpapplet.tasks.ConsoleMonitor;
import com.elrorio.ftpapplet.tasks.TransferItem;

import java.io.File;
import java.util.concurrent.BlockingQueue;

/** One connection of a task: takes the task's files from its queue until none is left. */
public class TransferWorker implements Runnable {

    private final BlockingQueue<TransferItem> queue;
    private final FileTransfer transfer;
    private final ConsoleMonitor monitor;
    private final boolean resume;

    public TransferWorker(FileUploadTask task, FileTransfer transfer) {
        this(FileUploadTask.getJobQueue(task), transfer, FileUploadTask.getMonitor(task),
                FileUploadTask.getSettings(task).isResumeEnabled());
    }

    public TransferWorker(DirectoryTransferTask task, FileTransfer transfer, Object unused) {
        this(DirectoryTransferTask.getTransferQueue(task), transfer, DirectoryTransferTask.getTransferListener(task),
                DirectoryTransferTask.getSession(task).isResumeEnabled());
    }

    private TransferWorker(BlockingQueue<TransferItem> queue, FileTransfer transfer, ConsoleMonitor monitor, boolean resume) {
        this.queue = queue;
        this.transfer = transfer;
        this.monitor = monitor;
        this.resume = resume;
    }

    public void run() {
        try {
            TransferItem item;
            while ((item = queue.poll()) != null) {
                try {
                    if (!item.isDownload())
                        transfer.upload(new File(item.getLocalPath()), item.getRemotePath());
                    else if (!resumed(item))
                        transfer.download(item.getRemotePath(), item.getLocalPath());
                } catch (Exception e) {
                    monitor.failed(item.isDownload() ? item.getRemotePath() : item.getLocalPath());
                }
            }
        } finally {
            try {
                transfer.disconnect();
            } catch (Exception e) {
                // the connection is gone already
            }
        }
    }

    /** With resume on, a local file shorter than the remote one is continued from its end; false where it is not. */
    private boolean resumed(TransferItem item) throws FileTransferException {
        long had = new File(item.getLocalPath()).length();
        if (!resume || had == 0 || had >= transfer.getFilesize(item.getRemotePath()))
            return false;
        try {
            transfer.resumeDownload(item.getRemotePath(), item.getLocalPath(), had);
            return true;
        } catch (UnsupportedOperationException e) {
            return false; // the engine has no resume (S3): the whole file comes again
        }
    }
}
