/*
 * Runs one FTP session through the commons-net client held in ftp. connect opens the control
 * connection and checks the greeting, and login authenticates and applies the transfer type and
 * passive mode. The file, directory and listing methods each send a command and pass a false
 * result or a missing value to check, which throws FtpException carrying the last reply's text and
 * code. A protocol listener registered in the constructor records each command and reply, keeps
 * the latest 150 reply for uploadStream, and forwards command/reply pairs to the listeners.
 * IOException from the client is rethrown as FtpException throughout.
 */
package com.elrorio.inet.transfer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import com.elrorio.util.GlobPattern;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The FTP wire client under {@link FtpClient}: control and data connections are handed to commons-net,
 * the listings are parsed by the project's own parsers (Unix LIST, MLSD).
 * A proxy set with setHostAndPort is used as a SOCKS proxy for the control and data connections.
 */
public class DefaultFtpConnection extends FtpClient
{
    /**
     * The one client every method uses; check and the status getters read its reply code and reply
     * string, so they describe the most recent reply.
     */
    private final Wire ftp = new Wire();
    /**
     * Used by listFiles for LIST, or for the configured listCommand.
     */
    private HeaderReader listParser = new SimpleListingParser();
    private boolean loggedIn;
    private boolean secureData;
    private boolean resumeEnabled;
    private boolean compression;
    private boolean keepAlive;
    private boolean recursive;
    /**
     * Only the value 1 selects ASCII; 2 and every other value send binary.
     */
    private int transferType = 2;
    private String lastCommand;
    /**
     * Latest reply that began with 150. It is never cleared, so it keeps an earlier value when a
     * later command gets no 150 reply.
     */
    private String opening;
    /**
     * Refreshed from PWD by login and changeDirectory; makeDirectory passes it to listeners as the
     * parent of the new directory.
     */
    private String directory;

    public DefaultFtpConnection() {
        // The default FTP port is set up front, so connect works without a call to setServerPort.
        setServerPort(DEFAULT_FTP_PORT);
        ftp.addProtocolCommandListener(new ProtocolCommandListener() {
            public void protocolCommandSent(ProtocolCommandEvent e) {
                // Trimmed so the logs and the pairs sent to listeners carry no trailing line
                // break.
                lastCommand = e.getMessage().trim();
                logDebug(lastCommand);
            }

            public void protocolReplyReceived(ProtocolCommandEvent e) {
                String reply = e.getMessage().trim();
                // A 150 reply opens a data transfer; for STOU it holds the name the server gave
                // the stored file.
                if (reply.startsWith("150")) {
                    opening = reply;
                }
                setLastResponse(reply);
                setReplyText(reply);
                logDebug(reply);
                // Each reply is paired with the last command sent, so listeners see a command
                // together with its answer.
                notifyListeners(new Pair(DefaultFtpConnection.this, lastCommand, reply));
            }
        });
    }

    /** commons-net client that opens data connections for the listings read here. */
    private static final class Wire extends org.apache.commons.net.ftp.FTPClient
    {
        /**
         * Exposes the protected data-connection call so that list can read the raw listing stream
         * and give it to the project's own parsers.
         */
        Socket openData(String command, String arg) throws IOException {
            return _openDataConnection_(command, arg);
        }
    }

    public void connect() throws FtpException {
        try {
            // Timeouts are set before connecting so that the connection attempt itself is bounded.
            ftp.setConnectTimeout(getTimeout());
            ftp.setDefaultTimeout(getTimeout());
            // A configured host and port is treated as a SOCKS proxy, while getServerHost and
            // getServerPort name the FTP server itself.
            if (getHost() != null) {
                ftp.setProxy(new java.net.Proxy(java.net.Proxy.Type.SOCKS,
                        new java.net.InetSocketAddress(getHost(), getPort())));
            }
            if (getEncoding() != null) {
                ftp.setControlEncoding(getEncoding());
            }
            ftp.connect(getServerHost(), getServerPort());
            // The banner is stored before the check, so it is kept even when the greeting is a
            // refusal.
            setServerBanner(ftp.getReplyString().trim());
            try {
                check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
            } catch (FtpException e) {
                // A non-2xx greeting, such as 421, makes check throw FtpException with code 421;
                // close runs first, so no half-open connection is left behind.
                close();
                throw e;
            }
            // These socket options are set only once the socket exists.
            ftp.setKeepAlive(keepAlive);
            ftp.setSoTimeout(getTimeout());
            ftp.setDataTimeout(java.time.Duration.ofMillis(dataTimeout));
            // The connected flag and the reset abort state come before the listener notice, so
            // listeners see a usable connection.
            setConnected(true);
            resetAbort();
            notifyListeners(new ListenerThread(this, getServerHost()));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void login(String username, String password) throws FtpException {
        try {
            // A rejected login, for example a 530 reply, leaves loggedIn false, and check then
            // throws with that reply.
            loggedIn = ftp.login(username, password);
            check(loggedIn);
            // The TYPE command is sent on every login, so the server matches transferType from the
            // first transfer.
            ftp.setFileType(transferType == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
            // Passive mode is re-applied after connecting, so data connections made after login
            // use it.
            if (passive) {
                ftp.enterLocalPassiveMode();
            }
            // Can be null when the PWD reply is not usable; nothing checks this.
            directory = ftp.printWorkingDirectory();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void logout() throws FtpException {
        try {
            // The flag is cleared before QUIT, so it is false even if logout throws.
            loggedIn = false;
            ftp.logout();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void quit() throws FtpException {
        try {
            // QUIT is sent only on a live connection; the finally block closes the connection even
            // when logout fails.
            if (ftp.isConnected()) {
                logout();
            }
        } finally {
            close();
        }
    }

    public void close() {
        try {
            ftp.disconnect();
        } catch (IOException e) {
            // already closed
        }
        loggedIn = false;
        // Listeners are told only on the change from connected to closed, so a second close sends
        // no notice.
        if (isConnected()) {
            setConnected(false);
            notifyListeners(new NamedItem(this, getServerHost()));
        }
    }

    public boolean isOpen() {
        return ftp.isConnected();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void setPassive(boolean passive) {
        super.setPassive(passive);
        // Applied to the client right away; login applies passive mode again after connecting.
        if (passive) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
        // Without a connection the value is only stored, and login applies it later. A failed TYPE
        // command clears the connected flag instead of throwing.
        if (ftp.isConnected()) {
            try {
                ftp.setFileType(transferType == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
            } catch (IOException e) {
                setConnected(false);
            }
        }
    }

    public int getTransferType() {
        return transferType;
    }

    public String uploadStream(InputStream input, String path, boolean append, long offset, long length,
                               boolean unique) throws FtpException {
        try {
            // A negative length sends the whole stream; otherwise, for example, a length of 1000
            // stops after 1000 bytes even if the input is longer.
            InputStream in = length < 0 ? input : new LimitedInputStream(input, length);
            // REST is prepared only for a positive offset, so an offset of 0 starts from the
            // beginning.
            if (offset > 0) {
                ftp.setRestartOffset(offset);
            }
            // unique takes priority over append: STOU, then APPE, and STOR when neither is set.
            boolean done = unique ? ftp.storeUniqueFile(path, in)
                    : append ? ftp.appendFile(path, in) : ftp.storeFile(path, in);
            check(done);
            // STOU names the file in its opening reply: 150 FILE: name
            String stored = unique ? opening.substring(opening.lastIndexOf(' ') + 1) : path;
            // The reported length is -1 when the whole stream was sent.
            notifyListeners(new NameValueNode(this, stored, "STOR", Long.toString(length)));
            return stored;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public String storeFile(InputStream input, String path) throws FtpException {
        return uploadStream(input, path, false, 0, -1, false);
    }

    public void downloadStream(OutputStream output, String path, long offset) throws FtpException {
        try {
            if (offset > 0) {
                ftp.setRestartOffset(offset);
            }
            // Copies the whole file into output and reads the final reply; output is left open for
            // the caller.
            check(ftp.retrieveFile(path, output));
            notifyListeners(new NameValueNode(this, path, "RETR", Long.toString(offset)));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public InputStream openInputStream(String path, long offset) throws FtpException {
        try {
            if (offset > 0) {
                ftp.setRestartOffset(offset);
            }
            InputStream in = ftp.retrieveFileStream(path);
            check(in != null);
            // The caller must close this stream before sending another command, because close
            // reads the transfer's final reply through completePendingCommand.
            return new FilterInputStream(in) {
                public void close() throws IOException {
                    super.close();
                    ftp.completePendingCommand();
                }
            };
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public OutputStream openOutputStream(String path, boolean append, long offset) throws FtpException {
        try {
            if (offset > 0) {
                ftp.setRestartOffset(offset);
            }
            OutputStream out = append ? ftp.appendFileStream(path) : ftp.storeFileStream(path);
            check(out != null);
            return new FilterOutputStream(out) {
                // Passes each array to the data stream in one call, instead of
                // FilterOutputStream's default of writing it one byte at a time.
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() throws IOException {
                    // super.close flushes and closes the data stream, and only then is the final
                    // reply read; that reply's result is not checked.
                    super.close();
                    ftp.completePendingCommand();
                }
            };
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public String readFileContents(String path) throws FtpException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadStream(out, path, 0);
        // Decoding line by line turns CRLF into LF and ends each line, the last one too, with
        // '\n'; for example, "a\r\nb" becomes "a\nb\n".
        return readAll(new ByteArrayInputStream(out.toByteArray()));
    }

    public String readFileChecksum(String path) throws FtpException {
        // A reply of 400 or above throws inside sendCommand; otherwise the last space-separated
        // word of the reply is returned as the checksum.
        String reply = sendCommand("MD5 " + path);
        return reply.substring(reply.lastIndexOf(' ') + 1);
    }

    public boolean exists(String path) {
        try {
            // Uses MLST: a null result or an IOException both answer false, so a server without
            // MLST reports every path as missing.
            return ftp.mlistFile(path) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public long getFileSize(String path) throws FtpException {
        try {
            String size = ftp.getSize(path);
            check(size != null);
            // The reply is trimmed before parsing; a reply that is not a number makes parseLong
            // throw NumberFormatException, which is not caught here.
            return Long.parseLong(size.trim());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public Date getModifiedDate(String path) throws FtpException {
        try {
            Calendar time = ftp.mdtmCalendar(path);
            check(time != null);
            return time.getTime();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void setModifiedDate(String path, Date date) throws FtpException {
        // Formats the date as 14 digits, yyyyMMddHHmmss, in UTC. A new formatter is made on each
        // call.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            check(ftp.setModificationTime(path, format.format(date)));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /** FTP has no command for the creation time; the modification time is set instead. */
    public void setCreatedDate(String path, Date date) throws FtpException {
        setModifiedDate(path, date);
    }

    /** FTP has no command for the access time; the modification time is set instead. */
    public void setAccessedDate(String path, Date date) throws FtpException {
        setModifiedDate(path, date);
    }

    public void deleteFile(String path) throws FtpException {
        try {
            check(ftp.deleteFile(path));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void renameFile(String from, String to) throws FtpException {
        try {
            check(ftp.rename(from, to));
            notifyListeners(new ReversedPair(this, from, to));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /** LIST, parsed by the Unix listing parser. */
    public Vector listFiles(String path) throws FtpException {
        // A null or empty listCommand falls back to LIST.
        return list(listCommand != null && listCommand.length() > 0 ? listCommand : "LIST", path, listParser);
    }

    /** NLST: the names alone. */
    public Vector listDirectories(String path) throws FtpException {
        try {
            // An empty path becomes null, so NLST is sent without an argument and lists the
            // current directory.
            String[] names = ftp.listNames(path.length() > 0 ? path : null);
            check(names != null);
            Vector result = new Vector();
            for (String name : names) {
                result.addElement(name);
            }
            return result;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /** MLSD, parsed by the MLSx parser. */
    public Vector listDetails(String path) throws FtpException {
        try {
            // Asks for the size, modify, type and perm facts; the reply code is not checked, and
            // only an IOException stops the listing.
            ftp.sendCommand("OPTS MLST size;modify;type;perm;");
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        return list("MLSD", path, new ListingParser());
    }

    /** LIST of the entries whose names match the wildcard pattern. */
    public Vector listWithPattern(String path, String pattern) throws FtpException {
        Vector result = new Vector();
        GlobPattern glob = new GlobPattern(pattern);
        // Only the entry names are matched against the pattern; each entry from listFiles is cast
        // to FileInfo.
        for (Object entry : listFiles(path)) {
            if (glob.matches(((FileInfo) entry).getName())) {
                result.addElement(entry);
            }
        }
        return result;
    }

    public Vector listCurrentDirectory() throws FtpException {
        return listFiles("");
    }

    public FileInfo getFileInfo(String path) throws FtpException {
        try {
            // Parses the single MLST line with the same MLSx parser that listDetails uses for
            // MLSD.
            org.apache.commons.net.ftp.FTPFile file = ftp.mlistFile(path);
            check(file != null);
            return new ListingParser().parseLine(file.getRawListing());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public String printWorkingDirectory() throws FtpException {
        try {
            String path = ftp.printWorkingDirectory();
            check(path != null);
            return path;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void changeDirectory(String newDirectory) throws FtpException {
        try {
            check(ftp.changeWorkingDirectory(newDirectory));
            // Reads PWD again, so directory holds the path as the server resolved it rather than
            // the argument.
            directory = ftp.printWorkingDirectory();
            notifyListeners(new NamedValue(this, directory));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /** NOOP, which keeps the control connection alive. */
    public void refresh() throws FtpException {
        try {
            check(ftp.sendNoOp());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void makeDirectory(String path) throws FtpException {
        try {
            check(ftp.makeDirectory(path));
            notifyListeners(new ListingEntry(this, path, directory));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /** Removes a directory; a nested one with all that is in it. */
    public void setPermissions(String path, boolean nested) throws FtpException {
        // A nested directory is removed through deleteDirectory with everything in it; otherwise a
        // single RMD is sent.
        if (nested) {
            deleteDirectory(path);
            return;
        }
        try {
            check(ftp.removeDirectory(path));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public String getServerType() throws FtpException {
        try {
            // Caches the SYST answer, so getOsName returns whatever this method last stored.
            setRemoteSystem(ftp.getSystemType());
            return getRemoteSystem();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public String getServerVersion() {
        return getServerBanner();
    }

    public String getOsName() {
        return getRemoteSystem();
    }

    /**
     * This getter, getLastStatus and getStatusCode all return the client's latest reply code.
     */
    public int getReplyCode() {
        return ftp.getReplyCode();
    }

    public int getLastStatus() {
        return ftp.getReplyCode();
    }

    public int getStatusCode() {
        return ftp.getReplyCode();
    }

    public void setRestartOffset(int offset) {
        ftp.setRestartOffset(offset);
    }

    public boolean supportsResume() {
        try {
            // Looks up REST through the client's feature query; an IOException answers false.
            return ftp.hasFeature("REST");
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends a raw command and returns the reply; a reply of 400 or above fails. */
    public String sendCommand(String command) throws FtpException {
        try {
            // Replies in the 1xx to 3xx range pass; for example, a 550 reply throws FtpException
            // with code 550 and that reply's text.
            check(ftp.sendCommand(command) < 400);
            return ftp.getReplyString().trim();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public boolean isFeatureSupported(String feature) {
        try {
            return ftp.hasFeature(feature);
        } catch (IOException e) {
            return false;
        }
    }

    /** FTP has no command for the owner: answered as not implemented (502). */
    public void changeOwner(String owner) throws FtpException {
        // The exception's message is the owner argument and its code is 502.
        throw new FtpException(owner, 502);
    }

    public void setVerbose(boolean verbose) {
        setDebugOutput(verbose);
    }

    public void setSecureData(boolean secureData) {
        this.secureData = secureData;
    }

    public boolean isSecureData() {
        return secureData;
    }

    public void setSecureConnection(boolean secureConnection) {
        setSecure(secureConnection);
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    public void setUseCompression(boolean useCompression) {
        this.compression = useCompression;
    }

    public boolean isUseCompression() {
        return compression;
    }

    public void setDataPort(int dataPort) {
        // Narrows the active-mode port range to this one port.
        ftp.setActivePortRange(dataPort, dataPort);
    }

    public void setBlockSize(int blockSize) {
        // Sets both the inherited buffer size and the client's buffer size, while setChunkSize
        // sets only the client's, so getMaxLength is not changed by setChunkSize.
        setBufferSize(blockSize);
        ftp.setBufferSize(blockSize);
    }

    public void setChunkSize(int chunkSize) {
        ftp.setBufferSize(chunkSize);
    }

    /** commons-net has no rate limit; the transfers run at full speed. */
    public void setSpeedLimit(int limit) {
    }

    public void setKeepAlive(boolean keepAlive) {
        // Only stored here; connect applies it to the socket.
        this.keepAlive = keepAlive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /** The largest block read or written at once. */
    public int getMaxLength() {
        return getBufferSize();
    }

    public void abort() {
        // Records the abort in the inherited state first, then sends ABOR; if ABOR fails with an
        // IOException the connection is closed.
        super.abort();
        try {
            ftp.abort();
        } catch (IOException e) {
            close();
        }
    }

    private Vector list(String command, String path, HeaderReader parser) throws FtpException {
        try {
            // An empty path becomes a null argument; a null socket means the server refused the
            // command, and check then throws.
            Socket data = ftp.openData(command, path.length() > 0 ? path : null);
            check(data != null);
            Vector result = new Vector();
            // Text is decoded through createReader; the reader closes at the end of the try, and
            // the finally block closes the socket even when parsing throws.
            try (BufferedReader reader = new BufferedReader(createReader(data.getInputStream()))) {
                for (Enumeration e = parser.parseLines(reader); e.hasMoreElements(); ) {
                    result.addElement(e.nextElement());
                }
            } finally {
                data.close();
            }
            // The final reply is read only after the data socket is closed, and a failed reply
            // throws after the entries are already collected.
            check(ftp.completePendingCommand());
            return result;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private String readAll(InputStream in) throws FtpException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(createReader(in))) {
            // readLine removes each line ending, and the append adds '\n' back.
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        return text.toString();
    }

    /** Fails with the server's reply when the step did not succeed. */
    private void check(boolean done) throws FtpException {
        if (!done) {
            // A null reply string gives an empty message rather than a NullPointerException.
            throw new FtpException(ftp.getReplyString() == null ? "" : ftp.getReplyString().trim(),
                    ftp.getReplyCode());
        }
    }

    /** Reads no more than the given number of bytes. */
    private static final class LimitedInputStream extends FilterInputStream
    {
        /**
         * Bytes still allowed; each read lowers it by the amount returned.
         */
        private long left;

        LimitedInputStream(InputStream in, long left) {
            super(in);
            this.left = left;
        }

        public int read() throws IOException {
            // Once nothing is left it reports end of stream without reading from the wrapped
            // stream.
            if (left <= 0) {
                return -1;
            }
            left--;
            return super.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            // The request is capped at what is left; with 3 left and a len of 8192, at most 3
            // bytes are read. The cast cannot overflow because the minimum is never above len.
            int n = super.read(b, off, (int) Math.min(len, left));
            // An end-of-stream result of -1 is not subtracted, so left keeps its value.
            if (n > 0) {
                left -= n;
            }
            return n;
        }
    }
}
