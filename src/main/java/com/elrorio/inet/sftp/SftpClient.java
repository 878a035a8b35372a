package com.elrorio.inet.sftp;

import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.filesystem.RemoteFileSystem;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.encoding2.connection.Connection;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.sftp.packets.SshFxpClose;
import com.elrorio.inet.sftp.packets.SshFxpData;
import com.elrorio.inet.sftp.packets.SshFxpFsetstat;
import com.elrorio.inet.sftp.packets.SshFxpFstat;
import com.elrorio.inet.sftp.packets.SshFxpHandle;
import com.elrorio.inet.sftp.packets.SshFxpInit;
import com.elrorio.inet.sftp.packets.SshFxpLstat;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.sftp.packets.SshFxpOpendir;
import com.elrorio.inet.sftp.packets.SshFxpRead;
import com.elrorio.inet.sftp.packets.SshFxpReaddir;
import com.elrorio.inet.sftp.packets.SshFxpRealpath;
import com.elrorio.inet.sftp.packets.SshFxpRemove;
import com.elrorio.inet.sftp.packets.SshFxpRmdir;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.packets.SshFxpVersion;
import com.elrorio.inet.sftp.packets.SshFxpWrite;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SFTP API is fully reconfigurable. You can use your own implementation of SFTP packets and types.
 * Unfortunately, using this API you have to handle SFTP spec details.
 * <p>
 * This class is the core of SFTP API and provides methods for sending SFTP requests.
 * <p>
 * If you want to resolve exceptions automatically, see {@link SftpExceptionFactory} and {@link RequestException}.
 *
 * @see com.elrorio.inet.sftp.SftpException
 * @see com.elrorio.inet.sftp.RequestException
 * @see com.elrorio.inet.sftp.SftpExceptionFactory
 * @see com.elrorio.inet.sftp.packets.SshFxpInit
 * @see com.elrorio.inet.sftp.packets.SshFxpVersion
 * @see com.elrorio.inet.sftp.packets.SshFxpOpen
 * @see com.elrorio.inet.sftp.packets.SshFxpOpendir
 * @see com.elrorio.inet.sftp.packets.SshFxpMkdir
 * @see com.elrorio.inet.sftp.packets.SshFxpRmdir
 * @see com.elrorio.inet.sftp.packets.SshFxpRemove
 * @see com.elrorio.inet.sftp.packets.SshFxpClose
 * @see com.elrorio.inet.sftp.packets.SshFxpRead
 * @see com.elrorio.inet.sftp.packets.SshFxpWrite
 * @see com.elrorio.inet.sftp.packets.SshFxpLstat
 * @see com.elrorio.inet.sftp.packets.SshFxpFstat
 * @see com.elrorio.inet.sftp.packets.SshFxpSetstat
 * @see com.elrorio.inet.sftp.packets.SshFxpFsetstat
 * @see com.elrorio.inet.sftp.packets.SshFxpReaddir
 * @see com.elrorio.inet.sftp.packets.SshFxpRealpath
 * @see com.elrorio.inet.sftp.packets.SshFxpStatus
 * @see com.elrorio.inet.sftp.packets.SshFxpHandle
 * @see com.elrorio.inet.sftp.packets.SshFxpData
 * @see com.elrorio.inet.sftp.packets.SshFxpName
 * @see com.elrorio.inet.sftp.packets.SshFxpAttrs
 */
public class SftpClient implements RemoteFileSystem {

    private static final Class[] constructorTypes = new Class[] { Connection.class, SftpConfiguration.class };

    /**
     * SFTP protocol version implemented by client.
     */
    public static final int VERSION = 1;

    /**
     * SFTP protocol version. See {@link #getVersion()} too.
     */
    protected int version = 0;

    /**
     * Encoding connection. See {@link #getConnection()} too.
     */
    protected Connection connection = null;

    /**
     * Packet reader. You can register your own packets using {@link #registerPacket(int, Class)} method.
     */
    protected PacketReader reader = null;

    /**
     * Packet writer.
     */
    protected PacketWriter writer = null;

    /**
     * Server-side provided extensions. Filled after INIT packets exchanging (see {@link #initProtocol()}).
     */
    protected Map serverExtensions = Collections.synchronizedMap(new HashMap());

    /**
     * @see #getCharset()
     */
    private String charset = "UTF-8";

    /**
     * Logger created by the configuration.
     */
    protected final SftpConfiguration.SftpLogger logger;

    public static SftpClient create(Class clientClass, Connection c, SftpConfiguration configuration) throws SftpException {
  		try {
            Object[] args = new Object[] { c, configuration };
    		Constructor ctor = null;
    		for (Constructor k : clientClass.getConstructors()) {
    		    Class[] types = k.getParameterTypes();
    		    if (types.length == 2 && types[0].isInstance(c) && types[1] == constructorTypes[1]) ctor = k;
    		}
    		return (SftpClient) ctor.newInstance(args);
  		} catch(InvocationTargetException e) {
            c.close();
            Throwable cause = e.getTargetException();

            if (cause instanceof BadVersionException) {
                throw (BadVersionException) cause;
            } else {
                throw new SftpException(e);
            }
        } catch(Throwable t) {
            c.close();
            throw SftpException.wrap(t);
  		} 
  	}

    /**
     * This constructor initializes basic stuff and initializes SFTP protocol version
     * (see {@link #VERSION} and {@link #initProtocol()}).
     *
     * @throws IOException when some IO problems occurs with {@link PacketReader} or {@link PacketWriter}.
     * @see #VERSION
     * @see #initProtocol()
     */
    public SftpClient(Connection connection, SftpConfiguration configuration) throws IOException {
        this(VERSION, connection, configuration);

        setupReader();

        initProtocol();
    }

    /**
     * Initializes basic stuff without registering packets or exchanging INIT packets.
     *
     * @param version       Protocol version.
     * @param connection    Encoding connection
     * @param configuration Configuration creating the logger
     */
    protected SftpClient(int version, Connection connection, SftpConfiguration configuration) throws IOException {
        Assertions.checkNotNull(connection);

        this.version = version;
        this.connection = connection;

        this.reader = new PacketReader(this.connection.getInputStream());
        this.writer = new PacketWriter(this.connection.getOutputStream());
        this.logger = configuration.createLogger();

        this.logger.started();
    }

    /**
     * Override this method if when inherit this class you want to re-register any static packets.
     *
     * @see #registerPacket(int, Class)
     */
    protected void setupReader() {
        registerPacket(105, SshFxpAttrs.class);
        registerPacket(103, SshFxpData.class);
        registerPacket(102, SshFxpHandle.class);
        registerPacket(104, SshFxpName.class);
        registerPacket(101, SshFxpStatus.class);
        registerPacket(2, SshFxpVersion.class);
    }

    /**
     * See {@link com.elrorio.inet.sftp.PacketReader#registerPacket(int, Class)}
     */
    public void registerPacket(int code, Class cls) { reader.registerPacket(code, cls); }

    /**
     * See {@link com.elrorio.inet.sftp.PacketReader#unregisterPacket(int)}
     */
    public void unregisterPacket(int code) { reader.unregisterPacket(code); }

    /**
     * See {@link com.elrorio.inet.sftp.PacketReader#knowsPacket(int)}
     */
    public boolean knowsPacket(int code) { return reader.knowsPacket(code); }

    /**
     * Initializes SFTP protocol by exchanging INIT and VERSION packets with server, checks the server version
     * and stores the server extensions.
     */
    protected void initProtocol() throws SftpException {
        SshFxpInit request = new SshFxpInit(version);
        SftpPacket reply = sendRequest(request);

        if ( !(reply instanceof SshFxpVersion)) {
            close();
            throw new RequestException("", request, reply);
        }

        SshFxpVersion versionMessage = (SshFxpVersion) reply;

        assertCompatibleVersion(versionMessage.getVersion());
        serverExtensions.putAll(versionMessage.getExtensions());
    }

    protected void assertCompatibleVersion(int serverVersion) throws BadVersionException {
        if (version != serverVersion) {
            close();
            throw new BadVersionException(version, serverVersion);
        }
    }

    /**
     * This method will close connection if user forget it.
     */
    @Override
    protected void finalize() throws Throwable {
        if ( !isClosed()) close();
        super.finalize();
    }

    /**
     * Closes connection and packet reader and writer.
     */
    public synchronized void close() {
        if (isClosed()) return;

        reader.close();
        writer.close();
        connection.close();

        logger.closed();
    }

    public synchronized boolean isClosed() {
        return connection.isClosed();
    }

    /**
     * Returns the SFTP protocol version used by this client.
     *
     * @see #initProtocol()
     */
    public int getVersion() { return version; }

    /**
     * Returns a client connection.
     */
    public Connection getConnection() { return connection; }

    /**
     * Returns true if extension is supported by server. Server-side extensions are provided by server in
     * VERSION packet.
     *
     * @see com.elrorio.inet.sftp.packets.SshFxpVersion
     */
    public boolean containsExtension(String name) {
        return serverExtensions.containsKey(name);
    }

    /**
     * Returns extension data provided by server.
     *
     * @see #containsExtension(String)
     */
    public byte[] getExtension(String name) {
        return (byte[]) serverExtensions.get(name);
    }

    /**
     * Helper method returning extension data provided by server.
     *
     * @see #containsExtension(String)
     * @see #getExtension(String)
     */
    public String getStringExtension(String name) {
        byte[] extension = getExtension(name);

        return (extension == null) ? null : new String(extension);
    }

    /**
     * Creates instance of RemoteFile by path.
     */
    public RemoteFile getFile(String path) {
        Assertions.checkNotNull(path);
        return new SftpFile(path, this);
    }

    /**
     * Creates instance of RemoteFile by path based on parent path.
     */
    public RemoteFile getFile(RemoteFile parent, String name) {
        Assertions.checkNotNull(parent);
        Assertions.checkNotNull(name);
        Assertions.checkArgument(parent instanceof SftpFile, "");
        return new SftpFile((SftpFile) parent, name, this);
    }

    /**
     * Creates instance of RemoteFile by path based on parent path.
     */
    public RemoteFile getFile(RemoteFile parent, String name, SftpFileAttributes a) {
        Assertions.checkNotNull(parent);
        Assertions.checkNotNull(name);
        Assertions.checkArgument(parent instanceof SftpFile, "");
        return new SftpFile((SftpFile) parent, name, a, this);
    }

    /**
     * This is main method for sending SFTP requests. Generally you don't need this low level mechanism but if
     * You feel, you can handle it - use.
     *
     * @param request Request
     * @return Reply
     * @throws SftpException for any io problems. See {@link com.elrorio.inet.sftp.RequestException}
     *                              for more details.
     */
    public synchronized SftpPacket sendRequest(SftpPacket request) throws SftpException {
        Assertions.checkNotNull(request);

        sendPacket(request);
        return receivePacket();
    }

    protected synchronized void sendStatusRequest(SftpPacket request) throws SftpException {
        assertStatusOK(request, sendRequest(request));
    }

    /**
     * Sends SFTP packet to server using instance of {@link PacketWriter}.
     *
     * @param packet Packet to send
     */
    protected void sendPacket(SftpPacket packet) throws SftpException {
        try {
            logger.packetSent(packet);
            writer.writePacket(packet, charset);
        } catch (Exception e) {
            logger.error("", e);
            throw ((e instanceof SftpException)) ?
                (SftpException) e : new SftpException(e.getMessage(), e);
        }
    }

    /**
     * Reads SFTP packet from server using instance of {@link PacketReader}.
     *
     * @return Packet instance
     */
    protected SftpPacket receivePacket() throws SftpException {
        SftpPacket reply;

        try {
            reply = reader.readPacket(charset);
            logger.packetReceived(reply);
        } catch (IOException e) {
            logger.error("", e);
            throw new SftpException(e.getMessage(), e);
        }

        return reply;
    }

    /**
     * Factory method responsible for sending open requests.
     *
     * @param filename File path
     * @param flags    Flags
     * @param access   Access methods
     * @param a     File attributes
     * @return Sftp file handle. It is used while sending read/write/stat/fstat/close/{...} requests.
     * @throws SftpException for any problems.
     */
    public byte[] open(String filename, AccessMode flags, RandomAccessOptions access, SftpFileAttributes a) throws SftpException {
        return open(new SshFxpOpen(filename, flags, access, a));
    }

    protected byte[] open(SshFxpOpen request) throws SftpException {
        SftpPacket reply = sendRequest(request);

        assertNoError(request, reply);

        if ( !(reply instanceof SshFxpHandle)) {
            throw new RequestException("", request, reply);
        } else {
            return ((SshFxpHandle) reply).getHandle();
        }
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public void close(byte[] handle) throws SftpException {
        sendStatusRequest(new SshFxpClose(handle));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     * Returns null when the end of file is reached.
     */
    public byte[] read(byte[] handle, long offset, int len) throws SftpException {
        SshFxpRead request = new SshFxpRead(handle, offset, len);
        SftpPacket reply = sendRequest(request);

        if (reply instanceof SshFxpStatus) {
            assertEofReached(request, reply);
            return null;
        } else if ( !(reply instanceof SshFxpData)) {
            throw new RequestException("", request, reply);
        } else {
            return ((SshFxpData) reply).getData();
        }
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public void write(byte[] handle, long offset, byte[] data) throws SftpException {
        sendStatusRequest(new SshFxpWrite(handle, offset, data));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public void remove(String filename) throws SftpException {
        try {
            sendStatusRequest(new SshFxpRemove(filename));
        } catch (RequestException e) {
            throw SftpExceptionFactory.getException(e, filename);
        }
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public void mkdir(String path, SftpFileAttributes a) throws SftpException {
        sendStatusRequest(new SshFxpMkdir(path, a));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public void rmdir(String path) throws SftpException {
        sendStatusRequest(new SshFxpRmdir(path));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public byte[] opendir(String path) throws SftpException {
        SshFxpOpendir request = new SshFxpOpendir(path);
        SftpPacket reply = sendRequest(request);

        assertNoError(request, reply);

        if ( !(reply instanceof SshFxpHandle)) {
            throw new RequestException("", request, reply);
        } else {
            return ((SshFxpHandle) reply).getHandle();
        }
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     * Returns null when the end of directory is reached.
     */
    public SftpName[] readdir(byte[] handle) throws SftpException {
        SshFxpReaddir request = new SshFxpReaddir(handle);
        SftpPacket reply = sendRequest(request);

        if (reply instanceof SshFxpStatus) {
            assertEofReached(request, reply);
            return null;
        } else if ( !(reply instanceof SshFxpName)) {
            throw new RequestException("", request, reply);
        } else {
            return ((SshFxpName) reply).getNames();
        }
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public SftpFileAttributes stat(String path) throws SftpException {
        return getStat(new SshFxpStat(path));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public SftpFileAttributes lstat(String path) throws SftpException {
        return getStat(new SshFxpLstat(path));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public SftpFileAttributes fstat(byte[] handle) throws SftpException {
        return getStat(new SshFxpFstat(handle));
    }

    protected SftpFileAttributes getStat(SftpPacket request) throws SftpException {
        SftpPacket reply = sendRequest(request);

        assertNoError(request, reply);

        if ( !(reply instanceof SshFxpAttrs)) {
            throw new RequestException("", request, reply);
        } else {
            return ((SshFxpAttrs) reply).getAttrs();
        }
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public void setStat(String path, SftpFileAttributes a) throws SftpException {
        sendStatusRequest(new SshFxpSetstat(path, a));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public void setFstat(byte[] handle, SftpFileAttributes a) throws SftpException {
        sendStatusRequest(new SshFxpFsetstat(handle, a));
    }

    /**
     * See {@link #open(String, OpenFlags, OpenMode, SftpFileAttributes)} for more details.
     */
    public String realPath(String path) throws SftpException {
        SshFxpRealpath request = new SshFxpRealpath(path);
        SftpPacket reply = sendRequest(request);

        assertNoError(request, reply);

        if ( !(reply instanceof SshFxpName)) {
            throw new RequestException("", request, reply);
        } else {
            SftpName[] names = ((SshFxpName) reply).getNames();
            if (names.length == 0) throw new SftpException("");

            return names[0].getFileName(charset);
        }
    }

    protected void assertNoError(SftpPacket request, SftpPacket reply) throws RequestException {
        if ( !(reply instanceof SshFxpStatus)) return;

        SshFxpStatus status = (SshFxpStatus) reply;
        throw new RequestException("" + status.getCode(), request, reply);
    }

    protected void assertStatusOK(SftpPacket request, SftpPacket reply) throws RequestException {
        if ( !(reply instanceof SshFxpStatus)) throw new RequestException("", request, reply);

        SshFxpStatus status = (SshFxpStatus) reply;
        // 0 is the OK status code
        if ( !(status.getCode() == 0)) {
            throw new RequestException("" + status.getCode(), request, reply);
        }
    }

    protected void assertEofReached(SftpPacket request, SftpPacket reply) throws RequestException {
        if ( !(reply instanceof SshFxpStatus)) throw new RequestException("", request, reply);

        int code = ((SshFxpStatus) reply).getCode();

        // 1 is the EOF status code
        if (code != 1) {
            throw new RequestException("" + code, request, reply);
        }
    }
    
    /**
     * gets charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * sets charset
     * @param charset
     */
    public void setCharset(String charset) {
        Assertions.checkString(charset);
        this.charset = charset;
    }

}
