package com.elrorio.inet.sftp;

/** The server speaks another protocol version than the client. */
public class BadVersionException extends SftpException {

    public BadVersionException(int clientVersion, int serverVersion) {
        super(clientVersion + "" + serverVersion);
    }
}
