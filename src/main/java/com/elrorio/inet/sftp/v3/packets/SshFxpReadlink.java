package com.elrorio.inet.sftp.v3.packets;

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
 *  SFTP READLINK packet.
 */
public
class SshFxpReadlink
    extends SftpPacket
    implements Dispatchable {



// Public Class Constants ------------------------------------------------------------------------

    public static final int TYPE = 19;


// Instance Variables ----------------------------------------------------------------------------

    private final String path;

    private static final String prefix = "".intern();

// Public Class Methods --------------------------------------------------------------------------

    /**
     *  Reads a <code>SshFxpReadlink</code> packet from an input stream.
     *
     *  @param   inputStream  Input stream.
     *  @param   charset      Charset to use when reading a string value.
     *  @return  A <code>SshFxpReadlink</code> packet.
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
        SftpPacket packet = new SshFxpReadlink(SshString.readValue(inputStream, charset));


        packet.setId(id);

        return packet;
    }

    // End of readFrom().


// Public Constructors ---------------------------------------------------------------------------

    /**
     *  Constructs a <code>SshFxpReadlink</code>.
     *
     *  @param  path  Full/relative path of the link.
     */
    public
    SshFxpReadlink(
                   String path
                  )
    {
        super( TYPE );

        Assertions.checkNotNull(path);

        this.path = path;

    }

    // End of constructor.

    public String getPath()
    {
        return path;
    }

// Public Instance Methods -----------------------------------------------------------------------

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
        SshString.writeValue(path, charset, outputStream);
    }

    // End of writeTo().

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

        return ((PacketDispatcher3)dispatcher).onSshFxpReadlink(this);

    }

    // End of accept().

    /**
     *  @see  Object#toString()
     */
    @Override
    public
    String toString()
    {
        String str = prefix + path;

        return str;
    }

    // End of toString().


}

// End of SshFxpReadlink.
