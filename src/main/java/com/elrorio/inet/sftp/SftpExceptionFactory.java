package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.packets.SshFxpStatus;

/** Turns a failed request on a named file into the exception for its status code. */
public final class SftpExceptionFactory {

    private SftpExceptionFactory() {
    }

    public static SftpException getException(RequestException e, String name) {
        int code = e.getResponse() instanceof SshFxpStatus ? ((SshFxpStatus) e.getResponse()).getCode() : -1;
        if (code == 2) {
            return new SftpFileNotFoundException(name);
        }
        if (code == 3) {
            return new SftpPermissionDeniedException(name);
        }
        return e;
    }
}
