package com.elrorio.ftpapplet;

import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.ftpapplet.tasks.ConsoleMonitor;
import com.elrorio.ftpapplet.tasks.TransferItem;

import java.io.File;
import java.util.concurrent.BlockingQueue;

/** One connection of a task: takes the task's files from its queue until none is left. */
public class TransferWorker implements Runnable {

    private final BlockingQueue<TransferItem> queue;
    private final FileTransfer transfer;
    private final ConsoleMonitor monitor;

    public TransferWorker(FileUploadTask task, FileTransfer transfer) {
        this(FileUploadTask.getJobQueue(task), transfer, FileUploadTask.getMonitor(task));
    }

    public TransferWorker(DirectoryTransferTask task, FileTransfer transfer, Object unused) {
        this(DirectoryTransferTask.getTransferQueue(task), transfer, DirectoryTransferTask.getTransferListener(task));
    }

    private TransferWorker(BlockingQueue<TransferItem> queue, FileTransfer transfer, ConsoleMonitor monitor) {
        this.queue = queue;
        this.transfer = transfer;
        this.monitor = monitor;
    }

    public void run() {
        try {
            TransferItem item;
            while ((item = queue.poll()) != null) {
                try {
                    if (item.isDownload())
                        transfer.download(item.getRemotePath(), item.getLocalPath());
                    else
                        transfer.upload(new File(item.getLocalPath()), item.getRemotePath());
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
}
