/*
 * Provides an SFTP client for protocol version 2 that builds on the base client, creating
 * SftpFile2 objects for remote paths and sending rename requests. The public constructor passes
 * version 2 to the protected constructor, then sets up the packet reader and starts the protocol.
 * Subclasses call the protected constructor and run those two steps themselves. Child lookups
 * require the parent to be an SftpFile2.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.util.Assertions;
import com.elrorio.inet.client.core.config.Options;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.encoding2.transport.Transport;
import com.elrorio.inet.sftp.SftpClient;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;

import java.io.IOException;

public class SftpClient2
    extends SftpClient
{

    public static final int VERSION = 2;
    public static boolean toggle;
    private static final String sftpClientTypeMessage;

    public SftpClient2(Transport context, SftpConfiguration configuration)
        throws IOException
    {
        // Reader setup and protocol start happen here, not in the protected constructor, so a
        // subclass that chains to the protected one runs them exactly once.
        this(2, context, configuration);
        setupReader();
        initProtocol();
    }

    protected SftpClient2(int version, Transport context, SftpConfiguration configuration)
        throws IOException
    {
        super(version, context, configuration);
    }

    @Override
    public RemoteFile getFile(String path)
    {
        Assertions.require(path);
        return new SftpFile2(path, this);
    }

    @Override
    public RemoteFile getFile(RemoteFile parent, String name)
    {
        Assertions.require(parent);
        Assertions.require(name);
        // The constructor on the next line takes an SftpFile2 parent, so this check must pass
        // before the cast or the cast would throw.
        Assertions.require(parent instanceof SftpFile2, sftpClientTypeMessage);
        return new SftpFile2((SftpFile2)parent, name, this);
    }

    @Override
    public RemoteFile getFile(RemoteFile parent, String name, SftpFileAttributes attrs)
    {
        boolean flag = toggle;
        Assertions.require(parent);
        Assertions.require(name);
        // Same parent rule as the two-argument form; the attributes are handed to the new file
        // along with the parent and name.
        Assertions.require(parent instanceof SftpFile2, sftpClientTypeMessage);
        SftpFile2 file = new SftpFile2((SftpFile2)parent, name, attrs, this);
        if(Options.enabled)
            toggle = !flag;
        return file;
    }

    public void rename(String from, String to)
        throws SftpException
    {
        // Rename goes through sendStatusRequest because the server replies with a status, not
        // data; a failed status surfaces as SftpException.
        SshFxpRename packet = new SshFxpRename(from, to);
        sendStatusRequest(packet);
    }

    // decodes the message text
    static 
    {
        char ac[] = new char["".toCharArray().length];
        
        for(int i =0;ac.length > i; i++) ac[i] = (char)("".toCharArray()[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? (i % 5 != 3 ? '`' : 'W') : 'b' : '\f' : 'd'));
        // Interning makes the assertion message a pooled string shared by every use.
        sftpClientTypeMessage = (new String(ac)).intern();
    }

}
