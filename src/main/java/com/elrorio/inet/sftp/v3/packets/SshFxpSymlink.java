package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.client.common.state.Options;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Represents a SFTP v3 SSH_FXP_SYMLINK packet.
 */
public
class SshFxpSymlink
    extends SftpPacket
    implements Dispatchable {



// Public Class Constants ------------------------------------------------------------------------

    public static final int TYPE = 20;


// Private Instance Variables --------------------------------------------------------------------

    private final String linkPath;    private static final String[] labels = {	"".intern(),	"".intern(),	"".intern()};
    private final String targetPath;

// Public Class Methods --------------------------------------------------------------------------

    /**
     *  Reads a <code>SshFxpSymlink</code> packet from an input stream.
     *
     *  @param   inputStream  Input stream.
     *  @param   charset      Charset to use when reading a string value.
     *  @return  A <code>SshFxpSymlink</code> packet.
     *  @throws  IOException  If a problem was encountered during packet read operations.
     */
    public static
    SftpPacket readFrom(
                        InputStream inputStream,
                        String      charset
                       )
        throws
            IOException
    {
        long            id = SshUint32.readLongFrom(inputStream);
        SftpPacket packet = new SshFxpSymlink(SshString.readValue(inputStream, charset),
                                                         SshString.readValue(inputStream, charset));


        packet.setId(id);

        return packet;
    }

    // End of readFrom().

// Public Constructors ---------------------------------------------------------------------------

    /**
     *  Constructs a <code>SshFxpSymlink</code>.
     *
     *  @param  linkPath Path to link, as known by server.
     *  @param targetPath Path to link's destination, as known by server.
     */
    public
    SshFxpSymlink(
                  String linkPath,
                  String targetPath
                 )
    {
        super( TYPE );

        Assertions.checkNotNull(linkPath);
        Assertions.checkNotNull(targetPath);

        this.linkPath   = linkPath;
        this.targetPath = targetPath;

    }

    // End of constructor.
// Public Instance Methods -----------------------------------------------------------------------

    /**
     *  Returns the path to the link, as seen by the server.
     *
     *  @return  Path to the link, as seen by the server.
     */
    public
    String getLinkPath()
    {
        return linkPath;
    }

    /**
     *  Returns the path to the link's target, as seen by the server.
     *
     *  @return  Path to the link's target, as seen by the server.
     */
    public
    String getTargetPath()
    {
        return targetPath;
    }

    /**
     *  @see  com.elrorio.inet.sftp.SftpPacket#writeTo(OutputStream,String)
     */
    @Override
	public
    void writeTo(
                 OutputStream outputStream,
                 String       charset
                )
        throws
            IOException
    {
        super.writeTo(outputStream, charset);

        SshString.writeValue(linkPath,   charset, outputStream);
        SshString.writeValue(targetPath, charset, outputStream);
    }

    /**
     *  @see  Dispatchable#accept(PacketDispatcher)
     */
    public
    SftpPacket accept(
                      PacketDispatcher dispatcher
                     )
        throws
            IOException
    {
        Assertions.checkNotNull(dispatcher);

        return ((PacketDispatcher3)dispatcher).onSshFxpSymlink(this);

    }

    // End of accept().

    /**
     *  @see  Object#toString()
     */
    @Override
	public
    String toString()
    {
        int count = SshFxpStatus2.toStringCount;

        StringBuffer buffer = new StringBuffer();

        buffer.append(labels[2]);
        buffer.append(labels[1]).append(linkPath);
        buffer.append(labels[0]).append(targetPath);

        String toString = buffer.toString();

        if (Options.flag) {
            count++;
            SshFxpStatus2.toStringCount = count;
        }

        return toString;
    }
}

// End of SshFxpSymlink.
