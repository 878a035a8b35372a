/*
 * Checks that TransferFactory.createTransfer picks the engine class from a profile's protocol.
 * Exact classes are compared, so a subclass would not pass. Each profile comes from the same
 * helper with only the protocol changed.
 */
package com.elrorio.ftpapplet.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrorio.filetransfer.AftpFileTransfer;
import com.elrorio.filetransfer.FtpsImplicitTransfer;
import com.elrorio.filetransfer.FtpsTransfer;
import com.elrorio.filetransfer.SftpTransfer;
import com.elrorio.filetransfer.TransferSession;
import com.elrorio.filetransfer.WebDavFileTransfer;
import com.elrorio.ftpapplet.AppContext2;
import com.elrorio.ftpapplet.site.SiteProfile;
import org.junit.jupiter.api.Test;

/** The dispatcher builds the engine of each protocol of a site profile (plain FTP: FtpTransferTest). */
class TransferFactoryTest
{
    /**
     * Name and protocol are the same string, and host, port, user and remote root are fixed, so
     * the protocol is the only thing that differs between calls.
     */
    private static SiteProfile site(String protocol) {
        SiteProfile site = new SiteProfile(protocol);
        site.setProtocol(protocol);
        site.setHost("127.0.0.1");
        site.setPort(2100);
        site.setUsername("alice");
        site.setRemoteRoot("secret");
        return site;
    }

    @Test
    void buildsTheEngineOfEachProtocol() throws Exception {
        new AppContext2(); // the window's hub, which the factories read their settings from
        assertEquals(FtpsTransfer.class, TransferFactory.createTransfer(site("ftps")).getClass());
        assertEquals(FtpsImplicitTransfer.class, TransferFactory.createTransfer(site("ftps-implicit")).getClass());
        assertEquals(WebDavFileTransfer.class, TransferFactory.createTransfer(site("webdav")).getClass());
        // http and https both map to TransferSession.
        assertEquals(TransferSession.class, TransferFactory.createTransfer(site("http")).getClass());
        assertEquals(TransferSession.class, TransferFactory.createTransfer(site("https")).getClass());
        assertEquals(SftpTransfer.class, TransferFactory.createTransfer(site("sftp")).getClass());
        assertEquals(AftpFileTransfer.class, TransferFactory.createTransfer(site("aftp")).getClass());
    }
}
