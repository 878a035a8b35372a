package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.client.common.state.Options;
import com.elrorio.inet.encoding2.transport.SocketAdapter;
import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v4.packets.AttributePresenceFlags2;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpAttrs2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFsetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpLstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpOpen2;
import com.elrorio.inet.sftp.v4.packets.SshFxpSetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.util.Assertions;

import java.io.IOException;

/**
 *  Implements the SFTP protocol version 4.
 */
public
class SftpClient4
    extends SftpClient3 {



// Public Constants ------------------------------------------------------------------------------

    public static final int VERSION = 4;    static public int fileCount;

// Constructors ----------------------------------------------------------------------------------

    /**
     *  Constructs a protocol client for technology v4.
     *
     *  @param   socketAdapter     Socket adapter used to communicate with the server.
     *  @param   config Configuration options.
     *  @throws  IOException  If a problem was encountered during the protocol initialization process.
     */
    public
    SftpClient4(
     SocketAdapter socketAdapter,
                 SftpConfiguration config
                )
        throws
            IOException
    {
        super(VERSION, socketAdapter, config);

        setupReader();
        initProtocol();
    }

    // End of constructor.


    /**
     *  Constructs a protocol client for the given protocol version.
     *
     *  @param   version  Protocol version.
     *  @param   socketAdapter     Socket adapter used to communicate with the server.
     *  @param   config Configuration options.
     *  @throws  IOException  If a problem was encountered while constructing the client.
     */
    protected
    SftpClient4(
                int    version,
  SocketAdapter socketAdapter,
                SftpConfiguration config
               )
        throws
            IOException
    {
        super(version, socketAdapter, config);
    }

    // End of Constructor.


// Protected Instance Methods --------------------------------------------------------------------

    /**
     *  @see  SftpClient3#setupReader()
     */
    @Override
	protected
    void setupReader()
    {
        super.setupReader();

        registerPacket(105, SshFxpAttrs2.class);
        registerPacket(104, SshFxpName2.class);

        registerPacket(101, SshFxpStatus2.class);
    }

    // End of setupReader().


// Public Instance Methods -----------------------------------------------------------------------

    /**
     *  @see  SftpClient3#getFile(String)
     */
    @Override
	public
    RemoteFile getFile(
                       String path
                      )
    {
        Assertions.checkNotNull(path);

        return new SftpFile4(path, this);

    }

    // End of getFile().

    /**
     *  @see  SftpClient3#getFile(RemoteFile,String)
     */
    @Override
	public
    RemoteFile getFile(
                       RemoteFile parent,
                       String                                path
                      )
    {
        int count = fileCount;

        Assertions.checkNotNull(parent);
        Assertions.checkNotNull(path);
        Assertions.checkArgument(parent instanceof SftpFile4,labels[0]);

        SftpFile4 file = new SftpFile4((SftpFile4)parent, path, this);

        if (Options.flag) {
            count++;
            fileCount = count;
        }

        return file;
    }
    private static final String[] labels = {	"".intern(),	"".intern()};

    /**
     *  @see  SftpClient3#getFile(RemoteFile,String,SftpFileAttributes)
     */
    @Override
	public
    RemoteFile getFile(
                       RemoteFile parent,
                       String                                path,
                       SftpFileAttributes attributes
                      )
    {
        int count = fileCount;

        Assertions.checkNotNull(parent);
        Assertions.checkNotNull(path);
        Assertions.checkArgument(parent instanceof SftpFile4,labels[0]);
        Assertions.checkArgument(attributes instanceof SftpFileAttributes2,labels[1]);

        SftpFile4 file = new SftpFile4((SftpFile4)parent, path, (SftpFileAttributes2)attributes, this);

        if (count != 0) {
            Options.flag = !Options.flag;
        }

        return file;

    }

    // End of getFile().

    /**
     *  Executes a SFTP MKDIR operation.
     *
     *  @param   path  Full/relative path of the folder to create.
     *  @throws  SftpException  If a problem was encountered during the operation.
     *  @see     SftpClient3#mkdir(String,SftpFileAttributes)
     */
    @Override
	public
    void mkdir(
                       String                                path,
                       SftpFileAttributes attributes
                      )
        throws
            SftpException
    {
        sendStatusRequest (new SshFxpMkdir2(path, SftpFileAttributes2.of(attributes)));

    }

    // End of mkdir().

    /**
     *  @see  SftpClient3#stat(String)
     */
    @Override
	public
    SftpFileAttributes stat(
                                     String path
                                    )
        throws
            SftpException
    {
        return getStat(new SshFxpStat2(path, getStatFlags()));

    }

    // End of stat().

    /**
     *  Returns the attribute flags requested by stat operations.
     */
    protected
    AttributePresenceFlags2 getStatFlags()
    {

        AttributePresenceFlags2 flags = new AttributePresenceFlags2();
	    flags.setAcModTimePresent();
	    flags.setCreateTimePresent();
	    flags.setModifyTimePresent();
	    flags.setOwnerGroupPresent();
	    flags.setPermissionsPresent();
	    flags.setSizePresent();

	    return flags;

    }

	  // End of getStatFlags().



    /**
     *  @see  SftpClient3#lstat(String)
     */
    @Override
	public
    SftpFileAttributes lstat(
                                      String path
                                     )
        throws
            SftpException
    {

        return getStat(new SshFxpLstat2(path, getStatFlags()));
    }

    // End of lstat().

    /**
     *  @see  SftpClient3#fstat(byte[])
     */
    @Override
	public
    SftpFileAttributes fstat(
                                      byte[] handle
                                     )
        throws
            SftpException
    {
        return getStat(new SshFxpFstat2(handle, getStatFlags()));
    }

    // End of fstat().

    /**
     *  Executes a SFTP SETSTAT operation.
     *
     *  @param   path  Full/relative path of the directory to set the attribute's to.
     *  @param   attributes        File attributes to set.
     *  @throws  SftpException  If a problem was encountered during the operation.
     *  @see     SftpClient3#setStat(String,SftpFileAttributes)
     */
    @Override
	public
    void setStat(
                         String                                path,
                         SftpFileAttributes attributes
                        )
        throws
            SftpException
    {
        sendStatusRequest (new SshFxpSetstat2(path, SftpFileAttributes2.of(attributes)));

    }

    // End of setStat().

    /**
     *  Executes a SFTP FSETSTAT operation.
     *
     *  @param   handle  File handle whose file attributes will be set.
     *  @param   attributes        File attributes to set.
     *  @throws  SftpException  If a problem was encountered during the operation.
     *  @see     SftpClient3#setFstat(byte[],SftpFileAttributes)
     */
    @Override
	public
    void setFstat(
                          byte[]             handle,
                          SftpFileAttributes attributes
                         )
        throws
            SftpException
    {
        sendStatusRequest (new SshFxpFsetstat2(handle, SftpFileAttributes2.of(attributes)));

    }

    // End of setFstat().

  /**
    * Executes a SFTP OPEN operation.
    *
    * @param   path  Full/relative path to the file to open.
    * @param openFlags Open flags.
    * @param mode Open mode.
    * @param attributes     File attributes to use when creating a file.
    * @return A file handle.
    * @throws SftpException If a problem was encountered during the operation.
    */
               @Override
               public byte[] open(String path, AccessMode openFlags, RandomAccessOptions mode, SftpFileAttributes attributes) throws SftpException {
    	               return open(new SshFxpOpen2(path, openFlags, mode, SftpFileAttributes2.of(attributes)));
    	       }
    }

// End of SftpClient4.
