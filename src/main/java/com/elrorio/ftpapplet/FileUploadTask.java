/*
 * Uploads chosen local files and folders to a remote directory over a connection built from the
 * current site profile. The constructor walks the selection, queuing one TransferItem per plain
 * file with its local and remote path, while addDirectory keeps a list of relative folders to
 * create in which no entry lies inside another. run opens a primary connection to create those
 * folders, then opens one extra connection per worker, capped by the settings' thread limit, and
 * starts TransferWorker threads that receive this task, then waits for them. Afterwards it
 * disconnects the primary connection, unregisters the workers, reports jobs still queued and shows
 * an error dialog if anything threw.
 */
package com.elrorio.ftpapplet;

import com.elrorio.filetransfer.FileTransferChangeDirEvent;
import com.elrorio.filetransfer.FileTransferCommandEvent;
import com.elrorio.filetransfer.FileTransferConnectedEvent;
import com.elrorio.filetransfer.FileTransferCreateDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteFileEvent;
import com.elrorio.filetransfer.FileTransferDisconnectedEvent;
import com.elrorio.filetransfer.FileTransferDownloadEvent;
import com.elrorio.filetransfer.FileTransferListener;
import com.elrorio.filetransfer.FileTransferProgressEvent;
import com.elrorio.filetransfer.FileTransferRenameFileEvent;
import com.elrorio.filetransfer.FileTransferResponseEvent;
import com.elrorio.filetransfer.FileTransferUploadEvent;
import com.elrorio.filetransfer.FtpTransfer;
import com.elrorio.filetransfer.FtpsTransfer;
import com.elrorio.filetransfer.SftpTransfer;
import com.elrorio.filetransfer.WebDavFileTransfer;
import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.SslHandshakeEvent;
import com.elrorio.ftpapplet.tasks.ConsoleMonitor;
import com.elrorio.ftpapplet.tasks.TransferItem;
import com.elrorio.ftpapplet.transfer.TransferFactory;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.ftpapplet.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.SwingUtilities;

/**
 * Uploads the files referenced in a collection of TransferItem instances.
 */
public class FileUploadTask implements Runnable, FileTransferListener {

    /**
     * Shared application context; it supplies the console monitor, connection options, thread
     * limit, status reset and view refresh used throughout.
     */
    private AppContext2 settings;
    private String localRoot;
    private String remoteRoot;
    /**
     * Filled only in the constructor, with capacity equal to the job count (at least 1), so every
     * add fits; the fairness flag gives waiting threads first-in-first-out access. Whatever is
     * left in it after the workers finish is reported as unfinished in run.
     */
    private ArrayBlockingQueue<TransferItem> jobQueue;
    private ConsoleMonitor monitor;
    /**
     * Relative local folder paths to create on the server, filled by collectFiles through
     * addDirectory and read once in run by createDirectories.
     */
    private List<String> createdDirs = new ArrayList<>();
    boolean cancelled = false;

    /**
     * Entries are looked up by index in openConnection and createDirectories; each is produced
     * once, when the class loads, by decode.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Decodes an entry of the XOR-encoded string table.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so
        // positions 0, 5 and 10 share a key; running the routine twice restores the input. The
        // result is interned, so equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The constructor does all scanning up front, so run only transfers. Example with a /
     * separator: localRoot /home/u, remoteRoot /up and a chosen folder /home/u/docs holding a.txt
     * record the folder docs and queue /home/u/docs/a.txt for /up/docs/a.txt.
     */
    public FileUploadTask(AppContext2 settings,
                          final Vector<File> filesToUpload,
                          String localRoot,
                          String remoteRoot) {
        this.settings = settings;
        this.localRoot = localRoot;
        this.remoteRoot = remoteRoot;

        monitor = settings.getConsole().getMonitor();

        List<File> jobFiles = new ArrayList<File>();
        for (final File file : filesToUpload) {
            // collectFiles also fills createdDirs, which the field initializer has already created
            // before this body runs.
            jobFiles.addAll(collectFiles(file, localRoot));
        }
        // Math.max keeps the capacity at 1 when nothing was found, since an ArrayBlockingQueue
        // cannot have a capacity below 1.
        jobQueue = new ArrayBlockingQueue<TransferItem>(Math.max(1, jobFiles.size()), true);
        for (File file : jobFiles) {
            // Absolute paths are matched by prefix in relativePath, so localRoot must be written
            // in the same absolute form; otherwise the relative part is empty and the remote path
            // becomes remoteRoot plus a slash.
            jobQueue.add(new TransferItem(file.getAbsolutePath(),
                    remotePath(localRoot, remoteRoot, file.getAbsolutePath()), 0));
        }
    }

    /**
     * Creates the remote directories, then uploads the queued jobs on
     * parallel worker connections.
     */
    public void run() {
        FileTransfer primaryTransfer = null;
        FileTransfer worker = null;
        TransferWorker[] workers = null;
        boolean failed = false;

        settings.resetState();

        try {
            // The primary connection only creates folders; if opening it or creating a folder
            // throws, workers is still null, so the finally block skips the per-job reporting.
            primaryTransfer = openConnection(settings);
            createDirectories(remoteRoot, createdDirs, primaryTransfer);

            int workerCount;
            // The worker count is the smaller of job count and thread limit: 3 jobs with a limit
            // of 5 give 3 workers, 12 jobs give 5.
            if (jobQueue.size() > settings.getMaxThreads()) {
                workerCount = settings.getMaxThreads();
            } else {
                workerCount = jobQueue.size();
            }

            workers = new TransferWorker[workerCount];
            Thread workerThreads[] = new Thread[workerCount];
            StatusReporter.startTotal(jobQueue.size());
            for (int i = 0; i < workerThreads.length; i++) {
                // Each worker gets its own connection, listened to by the monitor and by this
                // task, whose progress handler refreshes the view.
                worker = openConnection(settings);
                worker.addFileTransferListener(monitor);
                worker.addFileTransferListener(this);
                workers[i] = new TransferWorker(this, worker);
                monitor.register(workers[i]);
                workerThreads[i] = new Thread(workers[i]);
            }

            // Threads start only after every connection has opened, so a failed connect leaves no
            // worker running.
            for (int i = 0; i < workerThreads.length; i++) {
                workerThreads[i].start();
            }
            // Waits for every worker in turn; an interrupt while waiting moves on to the next
            // thread.
            for (int i = 0; i < workerThreads.length; i++) {
                try {
                    workerThreads[i].join();
                } catch (InterruptedException e) {
                }
            }

            // Returning still runs the finally block, with failed left false.
            return;

        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            try {
                if (primaryTransfer != null) {
                    // The state is reset again before disconnecting, matching the reset at the
                    // start of run.
                    settings.resetState();
                    primaryTransfer.disconnect();
                }
            } catch (Exception e) {
                // Ignore
            }

            if (workers != null) {
                for (TransferWorker w : workers) {
                    if (w != null) {
                        monitor.unregister(w);
                    }
                }
                // Jobs still queued count as unfinished: after an exception they go to
                // reportFailures, otherwise to finish.
                int remainingJobs = jobQueue.size();
                if (remainingJobs > 0) {
                    if (failed) {
                        StatusReporter.reportFailures(remainingJobs);
                    } else {
                        StatusReporter.finish(settings, true, false, remainingJobs);
                    }
                }
            }

            settings.refreshView();

            if (failed) {
                // The dialog is built on the Swing event thread through invokeLater, because run
                // executes on a background thread.
                SwingUtilities.invokeLater(new ErrorDialogTask(settings));
            }
        }
    }

    /**
     * Scans the requested file object. If it is a directory, its relative path
     * is recorded for creation on the server and the files below it are
     * collected recursively. If it is a single file, this method simply
     * returns the file in a List.
     *
     * @return a collection containing files that should be uploaded
     */
    public List<File> collectFiles(File file, String localRoot) {
        // Only plain files are returned; a folder, even an empty one, appears solely in
        // createdDirs, and every folder's path is taken relative to the same localRoot.
        List<File> retFiles = new ArrayList<File>();
        if (file.isDirectory()) {
            addDirectory(relativePath(localRoot, file.getPath()));  // Needs a (relative) directory name
            File[] children = file.listFiles(); // null for a folder that can't be read
            for (File f : children != null ? children : new File[0]) {
                if (f.isDirectory()) {
                    retFiles.addAll(collectFiles(f, localRoot));
                } else {
                    retFiles.add(f);
                }
            }
        } else {
            retFiles.add(file);
        }
        return retFiles;
    }


    /**
     * Adds a directory to the list of directories to create, unless a listed
     * directory already lies within it. Listed directories that contain the
     * new one are dropped, since creating the deeper one creates them too.
     */
    private void addDirectory(String dirname) {
        dirname.replace(File.separator, "");
        boolean isAlreadyPresent = false;
        // Example: with [a], adding a/b removes a and adds a/b, giving [a/b]; adding a afterwards
        // finds a/b inside it and adds nothing.
        for (Iterator<String> it = createdDirs.iterator(); it.hasNext(); ) {
            String otherDir = it.next();
            if (isSameOrBelow(dirname, otherDir)) {
                // Replace the outer dir with this one
                it.remove();
            } else if (isSameOrBelow(otherDir, dirname)) {
                // A listed dir within this one is created anyway
                isAlreadyPresent = true;
                break;
            }
        }
        if (!isAlreadyPresent) {
            createdDirs.add(dirname);
        }
    }

    /**
     * Tells whether a relative path equals or lies below a parent path.
     */
    private static boolean isSameOrBelow(String path, String parent) {
        // An empty parent stands for the root and contains every path; appending the separator
        // keeps a/bc from counting as below a/b.
        return parent.length() == 0 || path.equals(parent) || path.startsWith(parent + File.separator);
    }

    /**
     * Return the remote location of a file
     */
    private String remotePath(String localBase, String remoteBase, String localPath) {
        String rel = relativePath(localBase, localPath);
        // Local separators become forward slashes for the remote side, and exactly one slash joins
        // base and relative part: /up or /up/ with docs/a.txt both give /up/docs/a.txt.
        rel = rel.replace(File.separator, "/");
        return remoteBase.endsWith("/") ? remoteBase + rel : remoteBase + "/" + rel;
    }

    /**
     * Return the relative path of a fullPath to a parent directory, under which it resides.
     */
    private String relativePath(String parentPath, String fullPath) {
        // Returns an empty string when fullPath equals parentPath or lies outside it; parent /data
        // with /data/x/y.txt gives x/y.txt.
        String relPath = "";
        if (!parentPath.endsWith(File.separator)) {
            parentPath += File.separator;
        }
        if (fullPath.startsWith(parentPath)) {
            if (fullPath.length() > parentPath.length()) {
                relPath = fullPath.substring(parentPath.length());
            }
        }
        return relPath;
    }

    /**
     * Opens a connection for the current site profile and configures it from
     * the applet settings.
     */
    private FileTransfer openConnection(AppContext2 settings) throws Exception {
        // Options that shape the connection are set before connect, transfer type and account
        // after it, and the FTPS key store just before an explicit login.
        FileTransfer transfer = null;
        SiteProfile profile = settings.getProfile();
        if (!settings.isDirectMode()) {
            AppContext.secureMode = settings.isDirectMode();
        }
        if (settings.isSecureMode()) {
            AppContext.compressMode = true;
        }

        transfer = TransferFactory.createTransfer(profile);

        // The casts below rely on the factory returning an SftpTransfer for profiles whose
        // protocol starts with this table entry; a line-ending setting matching no entry leaves
        // the default.
        boolean sshType = profile.getProtocol().startsWith(strings[8]);
        String eol = settings.getLineEnding();
        if (sshType && !eol.equals("")) {
            if (eol.equalsIgnoreCase(strings[6])) {
                ((SftpTransfer) transfer).a("\n");
            } else if (eol.equalsIgnoreCase(strings[2])) {
                ((SftpTransfer) transfer).a(strings[1]);
            } else if (eol.equalsIgnoreCase(strings[4])) {
                ((SftpTransfer) transfer).a("\r");
            }
        }

        // A timeout of 0 in the settings leaves the transfer's own timeout in place.
        if (settings.getTimeout() != 0) {
            transfer.setTimeout(settings.getTimeout());
        }

        if (profile.isConnected()) {
            transfer.setProxyHost(profile.getInitialDir(), profile.getTimeout());
            transfer.setProxyAuthentication(profile.getProxyType(), profile.getKeyFile());
            transfer.setProxyType(profile.getEncoding());
        }

        // Data-channel protection is switched on through each class's own setter.
        if (settings.isSecureConnection()
                && ((transfer instanceof FtpTransfer)
                || (transfer instanceof FtpsTransfer)
                || (transfer instanceof FtpTransfer))) {
            if (transfer instanceof FtpTransfer) {
                ((FtpTransfer) transfer).setDataChannelSecure(true);
            } else if (transfer instanceof FtpsTransfer) {
                ((FtpsTransfer) transfer).setSecureDataEnabled(true);
            }
        }

        if (settings.getWireEncoding() != null) {
            transfer.setWireEncoding(settings.getWireEncoding());
        }
        transfer.connect();

        transfer.setAuto(false);

        // A transfer type matching neither table entry, or an absent setting, leaves the type
        // unchanged.
        String type = settings.getSetting(strings[5]);
        if (type != null) {
            if (type.trim().equals(strings[7])) {
                transfer.setAscii();
            } else if (type.trim().equals(strings[3])) {
                transfer.setBinary();
            }
        }

        String account = settings.getDirCommand();
        if (account != null && account.length() > 0) {
            // FtpsTransfer is tested first, so a transfer passing both tests receives setAccount.
            if (transfer instanceof FtpsTransfer) {
                ((FtpsTransfer) transfer).setAccount(account);
            } else if (transfer instanceof FtpTransfer) {
                ((FtpTransfer) transfer).setDirCommand(account);
            }
        }
        if (transfer instanceof FtpsTransfer) {
            // login is called here only when a key store is enabled, after it has been supplied
            // with its password.
            if (settings.getSecurity().isKeyStoreEnabled()) {
                ((FtpsTransfer) transfer).setKeyStoreWithPassword(settings.getSecurity().getKeyStore(), settings.getSecurity().getPassword());
                ((FtpsTransfer) transfer).login();
            }
        }
        return transfer;
    }

    /**
     * Traverses directory names, creating each on the server unless it
     * already exists there.
     */
    private void createDirectories(String remoteBase, List<String> dirArray, FileTransfer transfer) throws Exception {
        for (String dir : dirArray) {
            // Example: base /up and dir docs/a give /up/docs/a/; the trailing slash is added once,
            // never doubled.
            String remDir = remoteBase.endsWith("/") ? remoteBase + dir : remoteBase + "/" + dir;
            remDir = remDir.endsWith("/") ? remDir : remDir + "/";

            System.err.format(strings[0], remoteBase, remDir);

            boolean dirExists = false;

            // WebDAV transfers skip the existence check and always attempt creation.
            if (!(transfer instanceof WebDavFileTransfer)) {
                dirExists = transfer.exists(remDir);
            }

            if (!dirExists) {
                transfer.makeDirRecursive(remDir.replace("", ""));
            }
        }
    }


    public void progress(FileTransferProgressEvent evt) {
        // Progress events come from the worker connections, possibly on several threads at once.
        settings.refreshView();
    }

    /**
     * Every event other than progress is ignored by this task.
     */
    public void connected(FileTransferConnectedEvent evt) {
        // ignore
    }

    public void disconnected(FileTransferDisconnectedEvent evt) {
        // ignore
    }

    public void upload(FileTransferUploadEvent evt) {
        // ignore
    }

    public void download(FileTransferDownloadEvent evt) {
        // ignore
    }

    public void commandSent(FileTransferCommandEvent evt) {
        // ignore
    }

    public void responseReceived(FileTransferResponseEvent evt) {
        // ignore
    }

    public void deleteDir(FileTransferDeleteDirEvent evt) {
        // ignore
    }

    public void deleteFile(FileTransferDeleteFileEvent evt) {
        // ignore
    }

    public void renameFile(FileTransferRenameFileEvent evt) {
        // ignore
    }

    public void createDir(FileTransferCreateDirEvent evt) {
        // ignore
    }

    public void changeDir(FileTransferChangeDirEvent evt) {
        // ignore
    }

    public void sslHandshakeCompleted(SslHandshakeEvent evt) {
        // ignore
    }

    /**
     * Package-level static accessors give collaborators such as TransferWorker, which is
     * constructed with this task, the shared settings, job queue and monitor.
     */
    static AppContext2 getSettings(FileUploadTask task) {
        return task.settings;
    }

    static ArrayBlockingQueue getJobQueue(FileUploadTask task) {
        return task.jobQueue;
    }

    static ConsoleMonitor getMonitor(FileUploadTask task) {
        return task.monitor;
    }
}
