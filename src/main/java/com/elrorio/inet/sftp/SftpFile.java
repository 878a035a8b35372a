package com.elrorio.inet.sftp;

import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.AclEntry;
import com.elrorio.inet.filesystem.FilePermissions;
import com.elrorio.inet.filesystem.FileType;
import com.elrorio.inet.filesystem.NameFilter;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.filesystem.RemoteFileFilter;
import com.elrorio.inet.filesystem.RemoteFileOutputStream;
import com.elrorio.inet.filesystem.RemoteFileSystem;
import com.elrorio.inet.filesystem.RemoteRandomAccessFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * <p>SftpFile is a concrete {@link RemoteFile}
 * implementation around the abstraction for SFTP files and directories.</p>
 *
 * @see SftpClient
 * @see RemoteFile
 * @see FilePermissions
 */
public class SftpFile implements RemoteFile {
    /**
     * The default SFTP file separator
     */
    protected static final char PATH_SEPARATOR = '/';
    /*
     * SFTP path indicator of the current working directory
     */
    protected static final String CURRENT_DIR = ".";
    /*
     * SFTP path indicator of the parent directory
     */
    protected static final String PARENT_DIR;
    /**
     * The parent file. Null if the parent is unknown.
     */
    protected SftpFile parent = null;
    /**
     * The absolute filename
     */
    protected String path = null;
    /**
     * The attributes
     */
    protected SftpFileAttributes attrs = null;
    /**
     * The SftpClient this file is associated with
     */
    protected final SftpClient client;

    /*
     * Message of the exception thrown by operations this file system does not support
     */
    private static final String UNSUPPORTED_MESSAGE;
    /*
     * Time zone used by toString
     */
    private static final String TIME_ZONE_ID;
    /*
     * Date pattern used by toString
     */
    private static final String DATE_PATTERN;
    /*
     * Message of the exception thrown by the nanosecond time getters
     */
    private static final String NSEC_MESSAGE;

    static {
        PARENT_DIR = "..";
        UNSUPPORTED_MESSAGE = decode("".toCharArray());
        TIME_ZONE_ID = decode("".toCharArray());
        DATE_PATTERN = decode("".toCharArray());
        NSEC_MESSAGE = decode("".toCharArray());
    }

    /**
     * Restores a string literal stored with this class's character key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a file with the specified absolute path and client.
     * <p/>
     * SftpFile does not check the SFTPServer for file information at
     * construction, as a result files may be constructed that represent no
     * actual file.
     *
     * @param path   the absolute filename.
     * @param client the current SftpClient
     */
    public SftpFile(String path, SftpClient client) {
        Assertions.notNull(path);
        Assertions.notNull(client);
        this.path = path;
        this.client = client;
        initAbsolutePath();
    }

    /**
     * <p>Constructs a file with the parent and filename. An absolute filename
     * to the SFTPServer is then created, but note that the file is not checked
     * until a method of this is file is invoked.</p>
     *
     * @param parent   the parent file
     * @param filename the name of the sub-file
     * @param client   the current SftpClient
     */
    public SftpFile(SftpFile parent, String filename, SftpClient client) {
        this(parent, filename, null, client);
        initAbsolutePath();
    }

    /**
     * <p>Same as other <code>SftpFile</code> constructor, with already
     * retrieved attributes.</p>
     *
     * @param parent     the parent file
     * @param filename   the filename of the file
     * @param attributes the already retrieved file attributes
     * @param client     the current SftpClient
     */
    protected SftpFile(SftpFile parent, String filename,
                       SftpFileAttributes attributes, SftpClient client) {
        Assertions.notNull(parent);
        Assertions.notNull(filename);
        Assertions.notNull(client);
        this.parent = parent;
        String parentPath = parent.getPath();
        StringBuilder cp = new StringBuilder().append(parentPath).append(
                SftpPacket.enabled ? parentPath : (parentPath
                        .endsWith(String.valueOf(PATH_SEPARATOR)) ? filename
                        : PATH_SEPARATOR + filename));
        this.path = cp.toString();
        this.attrs = attributes;
        this.client = client;
    }

    /**
     * Returns the name of the file or directory referenced by this
     * representation.
     *
     * @return the name of the file or directory referenced by this
     *         representation.
     * @see RemoteFile#getFilename()
     */
    public String getFilename() {
        String path = getPath();
        int index = path.lastIndexOf('/');
        if (index >= 0)
            return path.substring(index + 1);
        else {
            // nothing to strip
            return path;
        }
    }

    /**
     * Returns the String representing the path of this file
     *
     * @return the String representing the path of this file
     * @see RemoteFile#getPath()
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the parent file: the known parent, or else the file whose path
     * is everything before the last path separator.
     *
     * @return the parent file.
     * @see RemoteFile#getParentFile()
     */
    public RemoteFile getParentFile() {
        SftpFile f = parent;
        if (!SftpPacket.enabled) {
            if (f != null)
                return parent;
            f = this;
        }
        String filename = f.getPath();
        int idx = filename.lastIndexOf('/');
        String parentPath;

        if (idx >= 0) {
            // Yes we have got a parent, its the everything up to the last path seperator
            parentPath = filename.substring(0, idx);
        } else
            // Yes we have got a parent, its itself!
            parentPath = filename;

        return client.getFile(parentPath);
    }

    /**
     * Returns the file type
     *
     * @return the type of the file, one of the constants of FileType.
     * @throws SftpException if an I/O error occurred.
     */
    public FileType getType() throws SftpException {
        return getPermissions().getFileType();
    }

    /**
     * @see RemoteFile#isDirectory()
     */
    public boolean isDirectory() throws SftpException {
        boolean b = SftpPacket.enabled;
        boolean dir = getType() == FileType.DIRECTORY;

        if (!b) {
            if (dir)
                return true;

            return false;
        }

        // a plain file counts as a directory only if its name lacks CURRENT_DIR
        int idx = getFilename().indexOf(CURRENT_DIR);
        if (!b) {
            if (idx != -1)
                return false;
            idx = 1;
        }

        return (idx & 1) != 0;
    }

    /**
     * Returns the file size in bytes, if known.
     *
     * @return the file size in bytes, if known.
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#getFilesize()
     */
    public long getFilesize() throws SftpException {
        ensureAttributesInit();
        return attrs.getSize();
    }

    /**
     * Retrieves the owner (user id) of this file
     *
     * @return the user id of the owner of this file
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#getOwner()
     */
    public String getOwner() throws SftpException {
        ensureAttributesInit();
        return Integer.toString(attrs.getUid());
    }

    /**
     * Sets the owner (user id) of this file
     *
     * @param owner the user id of the new owner of this file
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#setOwner(String)
     */
    public void setOwner(String owner) throws SftpException {
        Assertions.notNull(owner);

        ensureAttributesInit();
        attrs.setUid(Integer.parseInt(owner));
        setAttributes();
    }

    /**
     * Retrieves the owning group (group id) of this file.
     *
     * @return the group id of the owning group of this file
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#getGroup()
     */
    public String getGroup() throws SftpException {
        ensureAttributesInit();
        return Integer.toString(attrs.getGid());
    }

    /**
     * Sets the owning group (group id) of this file
     *
     * @param group the group id of the new owning group of this file
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#setGroup(String)
     */
    public void setGroup(String group) throws SftpException {
        Assertions.notNull(group);

        ensureAttributesInit();
        attrs.setGid(Integer.parseInt(group));
        setAttributes();
    }

    /**
     * Returns the FilePermissions object for the file represented by this file.
     *
     * @return a FilePermissions object for the file represented by this file.
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#getPermissions()
     */
    public FilePermissions getPermissions() throws SftpException {
        ensureAttributesInit();
        return attrs.getPermissions();
    }

    /**
     * Retrieves the string representation of the file permissions.
     *
     * @return the string representation of the file permissions.
     * @throws SftpException if an I/O error occurred
     * @see RemoteFile#getPermissions()
     */
    public String getPermission() throws SftpException {
        return getPermissions().toString();
    }

    /**
     * Assigns a FilePermissions to the file represented by this file
     *
     * @param perms FilePermissions to be set
     * @throws SftpException if an I/O error occurred
     * @see RemoteFile#setPermissions(FilePermissions)
     */
    public void setPermissions(FilePermissions perms) throws SftpException {
        Assertions.notNull(perms);

        ensureAttributesInit();
        attrs.setPermissions(perms);
        setAttributes();
    }

    /**
     * Retrieves the time the file was last accessed (in seconds since 1 January
     * 1970).
     *
     * @return the time the file was last accessed (in seconds since 1 January
     *         1970).
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#getAccessTime()
     */
    public long getAccessTime() throws SftpException {
        ensureAttributesInit();
        return attrs.getAtime();
    }

    /**
     * Retrieves the fractional part of access time. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public long getAccessTimeNsec() throws SftpException {
        throw new SftpException(NSEC_MESSAGE);
    }

    /**
     * Retrieves the time the file was created. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     * @see RemoteFile#getCreationTime()
     */
    public long getCreationTime() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Retrieves the nanosecond part of create time. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public long getCreationTimeNsec() throws SftpException {
        throw new SftpException(NSEC_MESSAGE);
    }

    /**
     * Retrieves the time the file was last modified (in seconds since 1 January
     * 1970).
     *
     * @return the time the file was last modified (in seconds since 1 January
     *         1970).
     * @throws SftpException if an I/O error occurred.
     * @see RemoteFile#getModificationTime()
     */
    public long getModificationTime() throws SftpException {
        ensureAttributesInit();
        return attrs.getMtime();
    }

    /**
     * Retrieves the fractional part of modification time. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public long getModificationTimeNsec() throws SftpException {
        throw new SftpException(NSEC_MESSAGE);
    }

    /**
     * Returns a {@link java.util.Date Date} object representing the last
     * modification date of the resource.
     *
     * @throws SftpException if an I/O error occurred.
     * @return the last modification date.
     */
    public Date getDate() throws SftpException {
        return new Date(getModificationTime() * 1000L);
    }


    /**
     * Returns the last modified time in miliseconds since Jan 1 1970.
     *
     *
     * @throws SftpException Thrown if there's a failure getting
     *    the file time.
     * @return the last modification time of the file as a string.
     */
    public String getTime() throws SftpException {
        return Long.toString(getDate().getTime());
    }

    /**
     * Gets the access control list of this file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public AclEntry[] getAcl() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Sets the access control list of this file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     *
     * @param acl The acl to set for the file.
     */
    public void setAcl(AclEntry[] acl) throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is read only. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isReadOnly() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is a system file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isSystem() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is a hidden file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isHidden() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Get a flag indicating if filenames are case insensitive. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isCaseInsensitive() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Get a flag indicating if the file is an archive file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isArchive() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Sets a flag indicating if the file is an archive file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     *
     * @param archive A flag indicating if the file should be set as an archive file.
     */
    public void setArchive(boolean archive) throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is encrypted. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isEncrypted() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is compressed. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isCompressed() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is sparse. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isSparse() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is append only. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isAppendOnly() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is an immutable file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isImmutable() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Sets a flag indicating if the file is an immutable file. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     *
     * @param immutable A flag indicating if the file should be set as
     *                  immutable.
     */
    public void setImmutable(boolean immutable) throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Gets a flag indicating if the file is sync. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     */
    public boolean isSync() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Sets a flag indicating if the file should be sync. Not supported.
     *
     * @throws SftpException always, as this is not supported.
     *
     * @param sync A flag indicating if the file should be set as sync.
     */
    public void setSync(boolean sync) throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Tests whether the resource named by this abstract pathname exists by
     * retrieving its attributes.
     *
     * @return true or false
     * @throws SftpException
     */
    public boolean exists() throws SftpException {
        try {
            initAttributes();
            return true;
        } catch (RequestException e) {
            return false;
        }
    }

    /**
     * Creates a new empty file
     *
     * @throws SftpException if an I/O error occurred
     * @see RemoteFile#createNewFile()
     */
    public void createNewFile() throws SftpException {
        if (exists())
            return;

        try {
            RemoteFileOutputStream raf;

            (raf = new RemoteFileOutputStream(this)).close();
            initAbsolutePath();
        } catch (IOException ioe) {
            throw new SftpException(ioe.getMessage());
        }
    }

    /**
     * Creates a new directory named by this abstract pathname.
     *
     * @throws SftpException
     */
    public void createNewDirectory() throws SftpException {
        if (!SftpPacket.enabled) {
            if (exists())
                return;
            client.mkdir(path, new SftpFileAttributes());
        }
        initAbsolutePath();
    }

    /**
     * This method is not supported in this file system
     *
     * @param target the file to be linked
     * @see RemoteFile#createNewLink(RemoteFile)
     */
    public void createNewLink(RemoteFile target) throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * This method is not supported in this file system
     *
     * @param file the file to be renamed to the passed parameter
     * @see RemoteFile#renameTo(RemoteFile)
     */
    public void renameTo(RemoteFile file) throws SftpException {
        Assertions.notNull(file);
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Deletes the selected file from the file system. In order to delete a
     * directory it must be empty.
     *
     * @throws SftpException if an I/O error occurred.
     */
    public void delete() throws SftpException {
        boolean b = SftpPacket.enabled;

        if (!b) {
            if (isDirectory()) {
                client.rmdir(path);
                if (!b)
                    return;
            }
        }
        client.remove(path);
    }

    /**
     * Deletes the selected file from the file system. If the file is a
     * directory, its contents are deleted first.
     */
    public void deleteRecursive() throws SftpException {
        SftpFile file = null;
        SftpFile child = null;
        RemoteFile[] children = null;
        int count;

        boolean b = SftpPacket.enabled;
        if (!b) {
            if (isDirectory()) {
                children = listFiles();
                for (count = 0; count < children.length; count++) {
                    child = (SftpFile) children[count];
                    if (!b) {
                        if (child.isDirectory()) {
                            child.deleteRecursive();
                        } else {
                            file = child;
                            file.delete();
                        }
                    } else {
                        child.delete();
                    }
                }
                file = this;
            } else {
                file = this;
            }
        } else {
            file = this;
        }
        file.delete();
    }

    /**
     * Returns the files under the current directory.
     */
    public RemoteFile[] listFiles() throws SftpException {
        return listFiles(new NameFilter(CURRENT_DIR));
    }

    /**
     * Returns the files under the current directory.
     */
    public RemoteFile[] listFiles(RemoteFileFilter filter) throws SftpException {
        List list;

        Assertions.notNull(filter);

        byte[] handle = client.opendir(path);
        try {
            list = new LinkedList();
            while (true) {
                SftpName sftpNames[] = client.readdir(handle);
                if (sftpNames == null) {
                    break;
                }
                list.addAll(Arrays.asList(sftpNames));
            }

            list = convertToFiles(list, filter);
            RemoteFile[] f = new RemoteFile[list.size()];
            return (RemoteFile[]) list.toArray(f);
        } finally {
            client.close(handle);
        }
    }

    protected List convertToFiles(List list, RemoteFileFilter filter) {
        boolean b = SftpPacket.enabled;

        // Convert all the names to files
        List files = new ArrayList();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            SftpName sftpName = (SftpName) it.next();
            RemoteFile file = client.getFile(
                    this, sftpName.getFileName(client.getCharset()),
                    sftpName.getAttrs());

            // Skip the filename if it is the current or parent directory,
            // otherwise keep it if the filter accepts it
            if (!b) {
                if (((file.getFilename().equals(CURRENT_DIR) || (file.getFilename()
                        .equals(PARENT_DIR)))))
                    continue;

                if ((filter.accept(file))) {
                    files.add(file);
                }
            }

        }

        return files;
    }

    protected void initAbsolutePath() {
    }

    /**
     * This method is not supported in this file system.
     */
    public RemoteFile getLinkTarget() throws SftpException {
        throw new SftpException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Returns a new RemoteRandomAccessFile based on this file.
     *
     * @param mode the access method
     * @param rrd  the random access options
     * @return the requested RemoteRandomAccessFile
     * @throws SftpException if any error occurred
     */
    public RemoteRandomAccessFile getRandomAccessFile(AccessMode mode, RandomAccessOptions rrd)
            throws SftpException {
        Assertions.notNull(mode);
        Assertions.notNull(rrd);

        return new SftpRandomAccessFile(this, mode, rrd);
    }

    /**
     * Returns the file system (the client) this file belongs to.
     */
    public RemoteFileSystem getFileSystem() {
        return client;
    }

    /**
     * Returns a string representation of this file.
     *
     * @return a string representation of this file.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(getPermission()).append(' ');
            sb.append(getOwner()).append(' ');
            sb.append(getGroup()).append(' ');
            sb.append(getFilesize()).append(' ');
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
            format.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));
            sb.append(format.format(getDate())).append(' ');

        } catch (Exception e) {

        } finally {
            sb.append(getFilename());
        }
        return sb.toString();
    }


    protected void ensureAttributesInit() throws SftpException {
        if (!SftpPacket.enabled) {
            if (attrs != null) {
                return;
            }
        }
        initAttributes();
    }

    protected void initAttributes() throws SftpException {

        // Try an lstat first and fall back to stat when the server
        // answers with a status response

        try {
            attrs = client.lstat(path);
        } catch (RequestException re) {
            if (re.getResponse() instanceof SshFxpStatus) {
                attrs = client.stat(path);
            }
        }


    }

    protected void setAttributes() throws SftpException {
        client.setStat(path, attrs);
        initAttributes();

    }

}
