package com.elrorio.filetransfer;

/**
 * FTPS with implicit TLS: the control connection is secured from its start.
 */
public class FtpsImplicitTransfer extends FtpsTransfer
{
    public FtpsImplicitTransfer(String serverName, String username, String password) {
        this(serverName, username, password, 990);
    }

    public FtpsImplicitTransfer(String serverName, String username, String password, int portNumber) {
        super(serverName, username, password, portNumber);
    }

    @Override
    public void connect() throws FileTransferException {
        connectWithSecurity(true);
    }
}
