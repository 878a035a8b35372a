package com.elrorio.ftpapplet.transfer;

import com.elrorio.filetransfer.AftpFileTransfer;
import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.FtpTransfer;
import com.elrorio.filetransfer.SftpTransfer;
import com.elrorio.ftpapplet.AppContext;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.File;

/**
 * Makes the FileTransfer of a site profile. createTransfer picks the factory or the engine by the
 * profile's protocol; the protocol values are the URI scheme names, where the protocol has one.
 */
public interface TransferFactory {

    String FTP = "ftp";
    String FTPS = "ftps";
    String FTPS_IMPLICIT = "ftps-implicit";
    String SFTP = "sftp";
    String AFTP = "aftp";
    String WEBDAV = "webdav";
    String HTTP = "http";
    String HTTPS = "https";

    FileTransfer create(SiteProfile profile) throws TransferException;

    static FileTransfer createTransfer(SiteProfile profile) throws TransferException {
        String protocol = profile.getProtocol() == null ? FTP : profile.getProtocol().toLowerCase();
        String password = profile.getRemoteRoot();
        try {
            switch (protocol) {
                case FTPS:
                    return new FtpsTransferFactory().create(profile);
                case FTPS_IMPLICIT:
                    return new FtpsImplicitTransferFactory().create(profile);
                case WEBDAV:
                    return new WebDavTransferFactory().create(profile);
                case HTTP:
                case HTTPS:
                    // a storage service (S3): the site's host and port are its endpoint
                    FileTransfer s3 = (protocol.equals(HTTP) ? new HttpTransferFactory() : new HttpsTransferFactory()).create(profile);
                    s3.setHostname(profile.getHost());
                    s3.setPort(profile.getPort());
                    return s3;
                case SFTP:
                    SshParameters ssh = new SshParameters(profile.getHost(), profile.getPort(), profile.getUsername(), password);
                    // the site form keeps its key box in strict, the key file in localRoot, the passphrase in charset
                    if (profile.isStrict())
                        ssh.setPrivateKey(new File(profile.getLocalRoot()), profile.getCharset());
                    return new SftpTransfer(ssh);
                case AFTP:
                    return new AftpFileTransfer(profile.getHost(), profile.getPort(), profile.getUsername(), password,
                            AppContext.secureMode ? AftpFileTransfer.SecurityMode.TLS
                                    : AftpFileTransfer.SecurityMode.NO_PROTECTION);
                default:
                    return new FtpTransfer(profile.getHost(), profile.getUsername(), password, profile.getPort());
            }
        } catch (TransferException e) {
            throw e;
        } catch (Exception e) {
            throw new TransferException(e);
        }
    }
}
