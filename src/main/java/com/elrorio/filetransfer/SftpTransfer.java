/*
 * Adapts the project's SSH and SFTP client to the FileTransfer interface. connect builds an SSH
 * connection from the parameters, opens the sftp subsystem and resolves the starting remote
 * directory. Remote names go through path() against dir, and local names through local() against
 * localDir. get and put wrap remote random-access files as streams, and the shared transfer loop
 * copies blocks, firing progress and then completion events to the listeners. One volatile
 * interrupted flag is set by interrupt and the abort methods and cleared by reset; it stops copy
 * loops and multi-file walks between steps.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.FilePermissions;
import com.elrorio.inet.filesystem.FileType;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.filesystem.RemoteRandomAccessFile;
import com.elrorio.inet.sftp.SftpClient;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.ssh.AbstractChannelRequest;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.GlobPattern;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * SFTP implementation of {@link FileTransfer}: the project's SSH client opens the "sftp" subsystem and a
 * version 3 {@link SftpClient} does the work.
 */
public class SftpTransfer implements FileTransfer
{
    /**
     * Host, port, credentials, timeout and proxy settings all live here. The accessors below read
     * and write these parameters directly rather than keeping copies of their own.
     */
    private final SshParameters parameters;
    /**
     * A copy-on-write set ignores a listener added twice and hands firing loops a snapshot, so a
     * listener may add or remove listeners from inside a callback.
     */
    private final Set<FileTransferListener> listeners = new CopyOnWriteArraySet<FileTransferListener>();
    /**
     * Null while not connected; isConnected and disconnect test this field.
     */
    private ConnectionClient connection;
    private SftpClient client;
    /**
     * Current remote directory, replaced after connect by the server's resolved start path; path()
     * joins relative names onto it.
     */
    private String dir = "/";
    private File localDir = new File("");
    /**
     * When null, ASCII uploads are sent unchanged.
     */
    private String lineSeparator;
    /**
     * Default for the upload overloads that take no isASCII argument; getMode reports it as 1 for
     * ASCII and 0 for binary.
     */
    private boolean ascii;
    /**
     * Buffer size for each transfer call, and so the largest delta a single progress event can
     * carry.
     */
    private int blockSize = 32 * 1024;
    private boolean passive = true;
    private boolean debug;
    private PrintStream debugStream = System.out;
    private String wireEncoding = "UTF-8";
    /**
     * Volatile, so an interrupt called from another thread is seen by a copy loop running on a
     * different one.
     */
    private volatile boolean interrupted;

    public SftpTransfer(SshParameters parameters)
    {
        this.parameters = parameters;
    }

    /** Sets the line separator that ASCII uploads convert line ends to. */
    public void a(String lineSeparator)
    {
        // Only the upload path that receives isASCII true uses this separator.
        this.lineSeparator = lineSeparator;
    }

    public boolean dirExists(String path) throws FileTransferException
    {
        try {
            // True only for an existing entry that is a directory; I/O failures are wrapped as
            // FileTransferException.
            return file(path).exists() && file(path).isDirectory();
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public void connect() throws FileTransferException
    {
        try {
            TransportConfiguration transport = new TransportConfiguration();
            // The host key verifier from the parameters goes into the transport configuration
            // before the connection client is created.
            transport.setHostKeyVerifier(parameters.getHostKeyVerifier());
            connection = new SshConfiguration(transport).createConnectionClient(parameters.getConnectionParameters(), parameters.getUser());
            client = new SftpClient3(connection.openSubsystem("sftp", new AbstractChannelRequest() {}), new SftpConfiguration());
            // The charset is set before the first path request, so realPath already uses the
            // chosen encoding.
            client.setCharset(wireEncoding);
            // realPath(".") asks the server for its starting directory, which becomes the base for
            // relative names.
            dir = client.realPath(".");
        } catch (IOException e) {
            // A half-opened connection is closed and cleared, so isConnected stays false and
            // disconnect has nothing to close.
            if (connection != null) {
                connection.close();
            }
            connection = null;
            throw new FileTransferException(e.getMessage(), e);
        }
        // Listeners hear of the connection only after every step has succeeded.
        fireEvent(new FileTransferConnectedEvent(this, getHostname()));
    }

    @Override
    public void disconnect()
    {
        // Calling disconnect while not connected does nothing and fires no event.
        if (connection == null) {
            return;
        }
        try {
            // The finally block closes the connection even if closing the client throws; in that
            // case the exception propagates and no disconnected event fires.
            client.close();
        } finally {
            connection.close();
            connection = null;
        }
        fireEvent(new FileTransferDisconnectedEvent(this, getHostname()));
    }

    @Override
    public boolean isConnected()
    {
        // Also false when the underlying connection has already closed, for example from the
        // server side.
        return connection != null && !connection.isClosed();
    }

    private String path(String name)
    {
        // Absolute names pass through unchanged.
        if (name.startsWith("/")) {
            return name;
        }
        // Joins without doubling the slash: dir "/" with "a" gives "/a", and "/home/u" with "a"
        // gives "/home/u/a". Names like ".." are joined as they are and resolved later by
        // realPath.
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private com.elrorio.inet.filesystem.RemoteFile file(String name) throws IOException
    {
        // Every remote operation built on file() needs connect to have run first.
        if (client == null) {
            throw new IOException("");
        }
        return client.getFile(path(name));
    }

    private static String lastSegment(String path)
    {
        // Text after the last slash: "/a/b/c.txt" gives "c.txt". A name without a slash comes back
        // whole, because lastIndexOf returns -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String getPassword()
    {
        return parameters.getSshPassword();
    }

    @Override
    public void setPort(int port)
    {
        parameters.setSshPort(port);
    }

    @Override
    public int getPort()
    {
        return parameters.getSshPort();
    }

    @Override
    public String getHostname()
    {
        return parameters.getSshHostname();
    }

    @Override
    public void setHostname(String hostname)
    {
        parameters.setSshHostname(hostname);
    }

    @Override
    public void setTimeout(long millis)
    {
        // The timeout is stored as the reading timeout in the parameters.
        parameters.setReadingTimeout(millis);
    }

    @Override
    public long getTimeout()
    {
        return parameters.getReadingTimeout();
    }

    @Override
    public void setUsername(String username)
    {
        parameters.setSshUsername(username);
    }

    @Override
    public void setPassword(String password)
    {
        parameters.setSshPassword(password);
    }

    @Override
    public String getUsername()
    {
        return parameters.getSshUsername();
    }

    @Override
    public void setBlockTransferSize(int size)
    {
        blockSize = size;
    }

    @Override
    public int getBlockTransferSize()
    {
        return blockSize;
    }

    @Override
    public void setPreserveFileUploadTimestamp(boolean preserve)
    {
    }

    @Override
    public void setPreserveFileDownloadTimestamp(boolean preserve)
    {
    }

    @Override
    public void setTimeZone(TimeZone tz)
    {
    }

    @Override
    public void setPassive(boolean passive)
    {
        this.passive = passive;
    }

    @Override
    public boolean getPassive()
    {
        return passive;
    }

    @Override
    public boolean getDebug()
    {
        return debug;
    }

    @Override
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    @Override
    public PrintStream getDebugStream()
    {
        return debugStream;
    }

    @Override
    public void setDebugStream(PrintStream debugStream)
    {
        this.debugStream = debugStream;
    }

    @Override
    public void abortDownloadThreads()
    {
        // Each abort method sets the one shared flag, whatever name it is given. That stops every
        // copy loop and walk on this instance until reset is called.
        interrupt();
    }

    @Override
    public void abortDownloadThread(String name)
    {
        interrupt();
    }

    @Override
    public void abortUploadThread(String name)
    {
        interrupt();
    }

    @Override
    public void abortUploadThreads()
    {
        interrupt();
    }

    @Override
    public void deleteDir(String dirname) throws FileTransferException
    {
        deleteDir(dirname, false);
    }

    @Override
    public void deleteDir(String path, boolean recursive) throws FileTransferException
    {
        try {
            if (recursive) {
                // A recursive delete goes through the remote file object. The plain case sends
                // rmdir for the resolved path.
                file(path).deleteRecursive();
            } else {
                client.rmdir(path(path));
            }
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
        // The event carries the name as the caller gave it, not the resolved path.
        fireEvent(new FileTransferDeleteDirEvent(this, path, dir));
    }

    @Override
    public boolean exists(String remoteName) throws FileTransferException
    {
        try {
            return file(remoteName).exists();
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteFile(String filename) throws FileTransferException
    {
        try {
            client.remove(path(filename));
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
        // The event carries the name as the caller gave it and the current remote directory.
        fireEvent(new FileTransferDeleteFileEvent(this, filename, dir));
    }

    @Override
    public File download(String filename) throws FileTransferException
    {
        // The local copy takes the last segment of the remote name under localDir: "/logs/a.txt"
        // becomes localDir/a.txt.
        return download(filename, new File(localDir, lastSegment(filename)).getPath());
    }

    @Override
    public File download(String remotePath, String localPath) throws FileTransferException
    {
        // Offset 0 means a fresh download that replaces any existing local file.
        return download(remotePath, localPath, 0);
    }

    private File download(String remotePath, String localPath, long offset) throws FileTransferException
    {
        File target = local(localPath);
        // With a positive offset the local file is opened for append, so the resumed bytes follow
        // the partial copy; offset 0 truncates the file.
        try (OutputStream out = new FileOutputStream(target, offset > 0)) {
            transfer(remotePath, target.getPath(), get(remotePath, offset), out, 1, offset);
        } catch (IOException e) {
            // Error listeners hear of the failure, with kind 1 for download, before it is
            // rethrown.
            fireError(remotePath, target.getPath(), 1);
            throw new FileTransferException(e.getMessage(), e);
        }
        return target;
    }

    @Override
    public void download(OutputStream target, String filename) throws FileTransferException
    {
        try {
            // transfer closes the stream in its finally block, so the caller's stream is closed
            // when this returns.
            transfer(filename, filename, get(filename, 0), target, 1, 0);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    /** Copies in to out with progress events, then the upload or download event. Closes in. */
    private void transfer(String name, String path, InputStream in, OutputStream out, int mode, long offset) throws IOException
    {
        long start = System.currentTimeMillis();
        // Counting starts at offset, so progress and completion report the position in the whole
        // file: a resume at 1000 that copies 3000 bytes ends at 4000.
        long total = offset;
        try {
            // A new buffer is allocated on every call, so a changed block size takes effect on the
            // next transfer.
            byte[] buf = new byte[blockSize];
            // The flag is checked before each read. The loop ends on an interrupt, at end of
            // stream, or on a read that returns 0.
            for (int n; !interrupted && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                total += n;
                // One progress event per block. Its delta is the block length and its total is -1,
                // because the size is not known here.
                fireEvent(new FileTransferProgressEvent(this, lastSegment(name), dir, path, mode, n, total, -1));
            }
        } finally {
            // The nested finally closes the output even when closing the input throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
        // Timing stops after both streams are closed, so the duration includes the final close of
        // the target.
        long time = System.currentTimeMillis() - start;
        // mode 1 selects the download event, which also reports whether the loop was interrupted.
        // If the copy throws, no completion event is fired at all.
        fireEvent(mode == 1 ? new FileTransferDownloadEvent(this, lastSegment(name), dir, path, total, time, interrupted)
                : new FileTransferUploadEvent(this, lastSegment(name), dir, path, total, time));
    }

    private InputStream get(String remotePath, long offset) throws IOException
    {
        // EXISTING opens the file for reading only if it is already there; the file pointer then
        // moves to the resume offset.
        final RemoteRandomAccessFile in = file(remotePath).getRandomAccessFile(AccessMode.READ, RandomAccessOptions.EXISTING);
        in.setFilePointer(offset);
        return new InputStream() {
            @Override
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                // The & 0xff mask maps a byte to 0..255, so a data byte 0xFF reads as 255 rather
                // than the -1 that marks end of stream.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                return in.read(b, off, len);
            }

            @Override
            public void close() throws IOException
            {
                // Closing releases the remote file handle; callers of getInputStream must close
                // the stream for that reason.
                in.close();
            }
        };
    }

    private OutputStream put(String remotePath, long offset, boolean append) throws IOException
    {
        com.elrorio.inet.filesystem.RemoteFile f = file(remotePath);
        // An offset or append keeps the existing content (CREATE); otherwise CREATE_TRUNCATE
        // replaces the file.
        final RemoteRandomAccessFile out = f.getRandomAccessFile(AccessMode.WRITE,
                offset > 0 || append ? RandomAccessOptions.CREATE : RandomAccessOptions.CREATE_TRUNCATE);
        // With append, offset 0 and an existing 500-byte file, writing starts at 500. Otherwise it
        // starts at offset, so a new file opened for append starts at 0.
        out.setFilePointer(append && offset == 0 && f.exists() ? f.getFilesize() : offset);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException
            {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException
            {
                out.close();
            }
        };
    }

    private void upload(InputStream in, String remoteName, String localPath, long offset, boolean isASCII) throws FileTransferException
    {
        try {
            // Line ends are converted only for an ASCII upload that has a separator set.
            if (isASCII && lineSeparator != null) {
                // The whole source is read into memory. ISO-8859-1 maps each byte to one character
                // and back, so bytes other than line ends keep their values.
                String text = new String(IoUtils.readAllBytes(in), "ISO-8859-1");
                in.close();
                in = new ByteArrayInputStream(text.replaceAll("\r\n|\r|\n", lineSeparator).getBytes("ISO-8859-1"));
            }
            // Upload is mode 0. append is false here, so a zero offset truncates the remote file.
            transfer(remoteName, localPath, in, put(remoteName, offset, false), 0, offset);
        } catch (IOException e) {
            // Closes the input when the failure came before transfer took it over, for example in
            // the conversion or in put. Errors from this close are dropped so that the original
            // error is the one reported.
            try {
                in.close();
            } catch (IOException ignored) {
            }
            // Error listeners are told with kind 0 for upload.
            fireError(remoteName, localPath, 0);
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    private void upload(File local, String remoteName, long offset, boolean isASCII) throws FileTransferException
    {
        try {
            InputStream in = new FileInputStream(local);
            // Skipping offset bytes locally keeps the local and remote positions aligned, since
            // put starts writing at the same offset.
            in.skip(offset);
            upload(in, remoteName, local.getPath(), offset, isASCII);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    private File local(String name)
    {
        File f = new File(name);
        // An absolute local path is used as it stands; a relative one is resolved under localDir.
        return f.isAbsolute() ? f : new File(localDir, name);
    }

    @Override
    public void downloadDir(String path) throws FileTransferException
    {
        // Level 0 with recursion into every subfolder.
        downloadDir(path, 0, true);
    }

    @Override
    public void downloadDir(String remoteDir, int level, boolean recursive, int threads) throws FileTransferException
    {
        // Runs on the calling thread, one file after another, whatever threads says.
        downloadDir(remoteDir, level, recursive);
    }

    @Override
    public void downloadDir(String remoteDir, int level, boolean recursive) throws FileTransferException
    {
        File saved = localDir;
        // A local folder named after the remote one is created under the current localDir and
        // becomes localDir for this level. With "/srv/data" and localDir "out", files go to
        // out/data and a subfolder x goes to out/data/x.
        localDir = makeLocalDir(lastSegment(remoteDir));
        try {
            // The interrupt flag is checked before each entry.
            for (Enumeration e = getDirListing(remoteDir); e.hasMoreElements() && !interrupted; ) {
                RemoteFile f = (RemoteFile) e.nextElement();
                String child = path(remoteDir) + "/" + f.getName();
                if (!f.isDirectory()) {
                    download(child);
                } else if (recursive) {
                    downloadDir(child, level + 1, true);
                }
            }
        } finally {
            // The saved localDir comes back even when a download throws, so callers see it
            // unchanged.
            localDir = saved;
        }
    }

    @Override
    public Vector getRemoteFileList(String pattern) throws FileTransferException
    {
        Vector files = new Vector();
        // Collects the full remote paths of every file below the current directory.
        collect(dir, files);
        return files;
    }

    private void collect(String path, Vector files) throws FileTransferException
    {
        for (Enumeration e = getDirListing(path); e.hasMoreElements(); ) {
            RemoteFile f = (RemoteFile) e.nextElement();
            // Joins without doubling the slash when the folder path already ends in one.
            String child = path.endsWith("/") ? path + f.getName() : path + "/" + f.getName();
            if (f.isDirectory()) {
                collect(child, files);
            } else {
                // Only files are added, so an empty folder leaves no entry.
                files.add(child);
            }
        }
    }

    @Override
    public long getRecursiveDirectorySize(String hostPath) throws FileTransferException
    {
        long size = 0;
        Vector files = new Vector();
        collect(path(hostPath), files);
        for (Object f : files) {
            // Each file costs a separate size request on top of the listing.
            size += getFilesize((String) f);
        }
        return size;
    }

    @Override
    public int getRecursiveDirectoryFileCount(String filename) throws FileTransferException
    {
        Vector files = new Vector();
        collect(path(filename), files);
        // Counts files only; folders are not included.
        return files.size();
    }

    @Override
    public String getDir()
    {
        return dir;
    }

    @Override
    public Enumeration getDirListing() throws FileTransferException
    {
        return getDirListing(dir);
    }

    @Override
    public Enumeration getDirListing(String path) throws FileTransferException
    {
        Vector entries = new Vector();
        try {
            for (com.elrorio.inet.filesystem.RemoteFile f : file(path).listFiles()) {
                FilePermissions p = f.getPermissions();
                // The date turns modification seconds into milliseconds. Readable and writable
                // come from the owner bits 0400 and 0200: mode 0644 gives both, and 0444 gives
                // readable only.
                RemoteFile entry = new RemoteFile(f.getFilename(), p.toString(), f.isDirectory(), p.getFileType() == FileType.LINK,
                        f.getFilesize(), new Date(f.getModificationTime() * 1000L), (p.getValue() & 0400) != 0, (p.getValue() & 0200) != 0);
                entry.setOwner(f.getOwner());
                entry.setGroup(f.getGroup());
                entries.add(entry);
            }
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
        // The enumeration walks a list built in full at call time, so later remote changes do not
        // show in it.
        return entries.elements();
    }

    @Override
    public String getDirListingAsString() throws FileTransferException
    {
        return getDirListingAsString(dir);
    }

    @Override
    public String getDirListingAsString(String pattern) throws FileTransferException
    {
        StringBuilder sb = new StringBuilder();
        try {
            // The argument is resolved as a folder path, and each of its entries becomes one line
            // of text from its toString.
            for (com.elrorio.inet.filesystem.RemoteFile f : file(pattern).listFiles()) {
                sb.append(f).append('\n');
            }
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
        return sb.toString();
    }

    private static boolean matches(String name, String mask)
    {
        return new GlobPattern(mask).matches(name);
    }

    @Override
    public void mupload(String mask) throws FileTransferException
    {
        Vector names = new Vector();
        // Regular files in localDir whose names match the glob. Their absolute paths are passed
        // on, so local() leaves them unchanged.
        for (File f : localDir.getAbsoluteFile().listFiles()) {
            if (f.isFile() && matches(f.getName(), mask)) {
                names.add(f.getPath());
            }
        }
        mupload(names.elements());
    }

    @Override
    public void mupload(Enumeration source) throws FileTransferException
    {
        // Each element's toString is taken as a local name; the flag is checked before each file.
        while (source.hasMoreElements() && !interrupted) {
            upload(source.nextElement().toString());
        }
    }

    @Override
    public void mdownload(String mask) throws FileTransferException
    {
        // Downloads into localDir every name in the current remote folder that matches the glob.
        mdownload(getNameListing(mask));
    }

    @Override
    public void mdownload(Enumeration source) throws FileTransferException
    {
        while (source.hasMoreElements() && !interrupted) {
            download(source.nextElement().toString());
        }
    }

    @Override
    public long getFilesize(String remoteName) throws FileTransferException
    {
        try {
            return file(remoteName).getFilesize();
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public Date getFileTimestamp(String remoteName) throws FileTransferException
    {
        try {
            // Modification time arrives in seconds and is turned into milliseconds for Date.
            return new Date(file(remoteName).getModificationTime() * 1000L);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    /** SFTP version 3 has no checksums. */
    @Override
    public boolean sameChecksum(File file, String remoteName) throws FileTransferException
    {
        throw new FileTransferException("");
    }

    @Override
    public void makeDir(String dirname) throws FileTransferException
    {
        try {
            // The folder is created with empty attributes; the event carries the name as the
            // caller gave it.
            client.mkdir(path(dirname), new SftpFileAttributes());
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
        fireEvent(new FileTransferCreateDirEvent(this, dirname, dir));
    }

    @Override
    public void makeDirRecursive(String remoteDirectoryPath) throws FileTransferException
    {
        String p = path(remoteDirectoryPath);
        // Parent of the resolved path: "/a/b/c" gives "/a/b". "/a" gives no parent, because the
        // slash sits at index 0, and a name with no slash gives none either.
        String parent = p.substring(0, Math.max(p.lastIndexOf('/'), 0));
        if (!parent.isEmpty() && !dirExists(parent)) {
            // Missing parents are created first, up to the first one that exists. For "/a/b/c"
            // with only /a present, "/a/b" is made and then "/a/b/c".
            makeDirRecursive(parent);
        }
        if (!dirExists(p)) {
            makeDir(p);
        }
    }

    @Override
    public void mdelete(String mask) throws FileTransferException
    {
        // Entries of the current remote folder that match the glob. Matching folders go through
        // the non-recursive deleteDir; the flag is checked before each entry.
        for (Enumeration e = getDirListing(); e.hasMoreElements() && !interrupted; ) {
            RemoteFile f = (RemoteFile) e.nextElement();
            if (matches(f.getName(), mask)) {
                if (f.isDirectory()) {
                    deleteDir(f.getName());
                } else {
                    deleteFile(f.getName());
                }
            }
        }
    }

    @Override
    public void setDir(String dirname) throws FileTransferException
    {
        try {
            // realPath resolves the joined name, such as ".." or "./x", into the server's
            // canonical path.
            String p = client.realPath(path(dirname));
            if (!client.getFile(p).isDirectory()) {
                // dir changes only after the directory check, so a failed change leaves dir as it
                // was. This exception is not an IOException, so it passes the catch unchanged.
                throw new FileTransferException(dirname);
            }
            dir = p;
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
        // Listeners receive the resolved directory, not the name as given.
        fireEvent(new FileTransferChangeDirEvent(this, dir));
    }

    @Override
    public void setDirUp() throws FileTransferException
    {
        // ".." is joined onto dir and resolved by realPath: "/home/u" becomes "/home".
        setDir("..");
    }

    @Override
    public void setFileTimestamp(String remoteName, Date timestamp) throws FileTransferException
    {
        try {
            SftpFileAttributes a = new SftpFileAttributes();
            // Access and modification times are both set to the same whole second; the
            // milliseconds are dropped.
            a.setAtime(timestamp.getTime() / 1000L);
            a.setMtime(timestamp.getTime() / 1000L);
            client.setStat(path(remoteName), a);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public void setFileModificationTime(String fileName, Date lastModifiedTime) throws FileTransferException
    {
        setFileTimestamp(fileName, lastModifiedTime);
    }

    @Override
    public File getLocalDir()
    {
        return localDir;
    }

    @Override
    public void setLocalDir(File localDirectory)
    {
        localDir = localDirectory;
    }

    @Override
    public File makeLocalDir(String path)
    {
        // Creates the folder and any missing parents under localDir, and returns it whether it was
        // new or already there.
        File d = new File(localDir, path);
        d.mkdirs();
        return d;
    }

    @Override
    public Enumeration getNameListing() throws FileTransferException
    {
        return getNameListing("*");
    }

    @Override
    public Enumeration getNameListing(String filename) throws FileTransferException
    {
        Vector names = new Vector();
        // Takes names from the current remote folder that match the glob; folders are included.
        for (Enumeration e = getDirListing(); e.hasMoreElements(); ) {
            String name = ((RemoteFile) e.nextElement()).getName();
            if (matches(name, filename)) {
                names.add(name);
            }
        }
        return names.elements();
    }

    @Override
    public Enumeration getLocalDirListing()
    {
        Vector names = new Vector();
        // Names of every entry in the local folder, files and folders alike.
        for (String name : localDir.getAbsoluteFile().list()) {
            names.add(name);
        }
        return names.elements();
    }

    @Override
    public int getMode()
    {
        return ascii ? 1 : 0;
    }

    @Override
    public void reset()
    {
        // Must be called before new work after an interrupt or abort, because every copy loop and
        // walk checks the flag.
        interrupted = false;
    }

    @Override
    public void interrupt()
    {
        interrupted = true;
    }

    @Override
    public boolean interrupted()
    {
        return interrupted;
    }

    @Override
    public void renameFile(String oldName, String newName) throws FileTransferException
    {
        try {
            ((SftpClient2) client).rename(path(oldName), path(newName));
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
        fireEvent(new FileTransferRenameFileEvent(this, oldName, newName, dir));
    }

    @Override
    public void setWireEncoding(String wireEncoding)
    {
        // Stored for the next connect, and applied right away when a client already exists.
        this.wireEncoding = wireEncoding;
        if (client != null) {
            client.setCharset(wireEncoding);
        }
    }

    @Override
    public String getWireEncoding()
    {
        return wireEncoding;
    }

    @Override
    public void resumeDownload(String filename, long offset) throws FileTransferException
    {
        // The local target is localDir plus the last segment of the remote name. With a positive
        // offset it is appended to, and the remote side is read from that offset.
        download(filename, new File(localDir, lastSegment(filename)).getPath(), offset);
    }

    @Override
    public void resumeDownload(String remotePath, String localPath, long offset) throws FileTransferException
    {
        download(remotePath, localPath, offset);
    }

    @Override
    public void upload(byte[] array, String remoteName) throws FileTransferException
    {
        upload(array, remoteName, ascii);
    }

    @Override
    public void upload(byte[] array, String remoteName, boolean isASCII) throws FileTransferException
    {
        // The remote name also serves as the path reported in events and errors.
        upload(new ByteArrayInputStream(array), remoteName, remoteName, 0, isASCII);
    }

    @Override
    public void upload(File fileToSend) throws FileTransferException
    {
        upload(fileToSend, ascii);
    }

    @Override
    public void upload(File fileToSend, boolean isASCII) throws FileTransferException
    {
        // The remote name is the local file's own name.
        upload(fileToSend, fileToSend.getName(), isASCII);
    }

    @Override
    public void upload(String remoteName, File fileToSend) throws FileTransferException
    {
        upload(fileToSend, remoteName, ascii);
    }

    @Override
    public void upload(File fileToSend, String remoteName) throws FileTransferException
    {
        upload(fileToSend, remoteName, ascii);
    }

    @Override
    public void upload(File filename, String remoteName, boolean isASCII) throws FileTransferException
    {
        upload(filename, remoteName, 0, isASCII);
    }

    @Override
    public void upload(String filename) throws FileTransferException
    {
        upload(filename, ascii);
    }

    @Override
    public void upload(String filename, boolean isASCII) throws FileTransferException
    {
        // A relative name is resolved under localDir; the file is then stored remotely under its
        // own name.
        upload(local(filename), isASCII);
    }

    @Override
    public void upload(String remoteName, String localName) throws FileTransferException
    {
        upload(remoteName, localName, ascii);
    }

    @Override
    public void upload(String remoteName, String localName, boolean isASCII) throws FileTransferException
    {
        // Arguments come remote first, then local, the reverse of the File overloads above.
        upload(local(localName), remoteName, isASCII);
    }

    @Override
    public String uploadUnique(String filename) throws FileTransferException
    {
        return uploadUnique(local(filename));
    }

    @Override
    public String uploadUnique(File file) throws FileTransferException
    {
        try {
            // The opened stream is closed by the upload it is passed to.
            return uploadUnique(new FileInputStream(file), file.getName());
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    /** Uploads under the name, or under name.1, name.2 ... when it is taken; returns the name used. */
    @Override
    public String uploadUnique(InputStream stream, String filename) throws FileTransferException
    {
        String name = filename;
        // Probes suffixes in turn: with "a.txt" and "a.txt.1" both taken, the file goes up as
        // "a.txt.2".
        for (int i = 1; exists(name); i++) {
            name = filename + "." + i;
        }
        upload(stream, name, name, 0, ascii);
        return name;
    }

    @Override
    public void uploadDir(File path) throws FileTransferException
    {
        // The remote folder takes the local folder's name.
        uploadDir(path, path.getName());
    }

    @Override
    public void uploadDir(File path, String newRemoteDir) throws FileTransferException
    {
        uploadDir(path, 0, true, newRemoteDir);
    }

    @Override
    public void uploadDir(File path, int level, boolean recursive, String newRemoteDir) throws FileTransferException
    {
        // The remote folder is created first, so even an empty local folder gets a remote one.
        makeDirRecursive(newRemoteDir);
        for (File f : path.listFiles()) {
            // The flag is checked before each entry; an interrupt stops this level and every level
            // above it.
            if (interrupted) {
                return;
            }
            // Each child's remote path is built from the resolved folder path, so nested calls
            // receive absolute names.
            String remote = path(newRemoteDir) + "/" + f.getName();
            if (f.isFile()) {
                upload(f, remote);
            } else if (recursive) {
                // A subfolder recurses with its own remote path and the level raised by one.
                uploadDir(f, level + 1, true, remote);
            }
        }
    }

    @Override
    public void uploadDir(File path, int level, boolean recursive, String newRemoteDir, int threads) throws FileTransferException
    {
        // Runs on the calling thread whatever threads says.
        uploadDir(path, level, recursive, newRemoteDir);
    }

    @Override
    public void resumeUpload(File fileToSend, long offset) throws FileTransferException
    {
        resumeUpload(fileToSend, fileToSend.getName(), offset);
    }

    @Override
    public void resumeUpload(String filename, long offset) throws FileTransferException
    {
        resumeUpload(local(filename), offset);
    }

    @Override
    public void resumeUpload(File fileToSend, String remotePath, long offset) throws FileTransferException
    {
        // false keeps the resumed bytes unconverted, so they line up with the same offset on the
        // remote side.
        upload(fileToSend, remotePath, offset, false);
    }

    @Override
    public void setAscii()
    {
        ascii = true;
    }

    @Override
    public void setBinary()
    {
        ascii = false;
    }

    @Override
    public void setAuto(boolean enabled)
    {
    }

    @Override
    public void setProxyAuthentication(String user, String password)
    {
        parameters.setProxyUserId(user);
        parameters.setProxyPassword(password);
    }

    @Override
    public void setProxyHost(String host, int port)
    {
        parameters.setProxyHost(host);
        parameters.setProxyPort(port);
    }

    @Override
    public void setProxyType(String type)
    {
        parameters.setProxyType(type);
    }

    @Override
    public void clearProxySettings()
    {
        // Only host and port are cleared; proxy type and credentials stay as they were set.
        parameters.setProxyHost(null);
        parameters.setProxyPort(0);
    }

    @Override
    public Object getImplementation()
    {
        // The underlying client, or null before the first connect.
        return client;
    }

    @Override
    public FileTransfer copy()
    {
        // Builds its own SshParameters from these, and carries over localDir, the line separator
        // and the listeners. The copy starts unconnected, with the other settings at their
        // defaults.
        SftpTransfer copy = new SftpTransfer(new SshParameters(parameters));
        copy.localDir = localDir;
        copy.lineSeparator = lineSeparator;
        copy.listeners.addAll(listeners);
        return copy;
    }

    @Override
    public InputStream getInputStream(String remotePath, long offset) throws FileTransferException
    {
        try {
            // The caller owns the returned stream and must close it to release the remote handle.
            return get(remotePath, offset);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public OutputStream getOutputStream(String remotePath, long offset, boolean append) throws FileTransferException
    {
        try {
            // offset and append choose the open mode and starting position, as put describes.
            return put(remotePath, offset, append);
        } catch (IOException e) {
            throw new FileTransferException(e.getMessage(), e);
        }
    }

    @Override
    public void addFileTransferListener(FileTransferListener fileTransferListener)
    {
        listeners.add(fileTransferListener);
    }

    @Override
    public void removeFileTransferListener(FileTransferListener fileTransferListener)
    {
        listeners.remove(fileTransferListener);
    }

    protected void fireEvent(FileTransferEvent event)
    {
        // Iterates a snapshot of the listeners. An exception thrown by one listener skips the rest
        // and reaches the caller of the operation.
        for (FileTransferListener listener : listeners) {
            event.accept(listener);
        }
    }

    private void fireError(String name, String path, int kind)
    {
        // Only listeners that implement ErrorListener are told of failures; kind is 1 for download
        // and 0 for upload.
        for (FileTransferListener listener : listeners) {
            if (listener instanceof ErrorListener) {
                ((ErrorListener) listener).onError(new FileTransferErrorEvent(this, lastSegment(name), dir, path, kind));
            }
        }
    }
}
