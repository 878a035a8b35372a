package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.client.common.state.Options;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Represents a SFTP v3 SSH_FXP_STATUS packet.
 */
public
class SshFxpStatus2
   extends    SshFxpStatus{



// Protected Instance Variables ------------------------------------------------------------------

    protected final String message;    static  public int toStringCount;
    protected final String languageTag;

// Public Class Methods --------------------------------------------------------------------------

    /**
     *  Reads a SSH_FXP_STATUS packet from an input stream.
     *
     *  @param   inputStream  Input stream.
     *  @param   charset      Charset to use when reading a string value.
     *  @return  A SSH_FXP_STATUS packet.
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
        long                                         packetId    = SshUint32.readLongFrom(inputStream);
        SftpPacket status2 = new SshFxpStatus2(SshUint32.readIntFrom(inputStream),
                                                          SshString.readValue(inputStream, charset),
                                                          SshString.readValue(inputStream, charset));


        status2.setId(packetId);

        return status2;
    }

    // End of readFrom().


// Public Constructors ---------------------------------------------------------------------------

    /**
     *  Constructs a packet of the specified type and reason. Information is also provided on the language of the
     *  <code>message</code> parameter.<br>
     *
     *  @param  status Operation's status code.
     *  @param  message     Reason why status was sent.
     *  @param  languageTag Language used by message.
     */
    public
    SshFxpStatus2(
                  int    status,
                  String message,
                  String languageTag
                 )
    {
        super(status);

        Assertions.checkNotNull(message);
        Assertions.checkNotNull(languageTag);

        this.message     = message;
        this.languageTag = languageTag;

    }

    // End of constructor.


// Public Instance Methods -----------------------------------------------------------------------

    /**
     *  Returns the reason why <code>status</code> was sent.
     *
     *  @return  Reason why <code>status</code> was sent.
     */
    public
    String getMessage()
    {
        return message;

    }

    // End of getMessage().

    /**
     *  Returns the language used by <code>message</code>.
     *
     *  @return  Language used by <code>message</code>.
     */
    public
    String getLanguageTag()
    {
        return languageTag;

    }

    // End of getLanguageTag().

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

        SshString.writeValue(message,     charset, outputStream);
        SshString.writeValue(languageTag, charset, outputStream);

    }


    /**
     *  @see  Object#toString()
     */
    @Override

    public
    String toString()
    {
        int count = SshFxpStatus2.toStringCount;

        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toString());
        buffer.append(labels[1]).append(message);
        buffer.append(labels[0]).append(languageTag).append("");

        String toString = buffer.toString();

        if (count != 0) {
            Options.flag = !Options.flag;
        }

        return toString;
    }

    // End of toString().
    private static final String[] labels = {	"".intern(),"".intern()};
}

// End of SshFxpStatus2.
