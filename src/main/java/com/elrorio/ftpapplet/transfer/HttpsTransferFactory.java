package com.elrorio.ftpapplet.transfer;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.TransferSession;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.inet.client.core.util.Options;

/**
 *  <code>TransferSession</code> over HTTPS constructed for each session
 *
   */
public class HttpsTransferFactory implements TransferFactory {

/**
     * creates new instance of FileTransfer implementation using specified site
     * profile
     *
     * @param  profile associated <code>SiteProfile</code>
     * @return <code>FileTransfer</code> instance
     * @throws TransferException upon encountering communication or implementation
     *      error
     */
    public FileTransfer create(SiteProfile profile) throws TransferException {
        int counter = TransferSettings.counter;
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setSocketBufferSizeHints(TransferSettings.context.getSocketSendBufferSizeHint(), TransferSettings.context.getSocketReceiveBufferSizeHint());
        clientConfiguration.setMaxConnections(TransferSettings.context.getMaxConnections());
        clientConfiguration.setMaxErrorRetry(TransferSettings.context.getMaxErrorRetry());
        clientConfiguration.setProtocol(Protocol.HTTPS);
        TransferSession transferSession = new TransferSession(profile.getUsername(), profile.getRemoteRoot(), clientConfiguration, profile.isVerbose());
        if(Options.enabled){
            TransferSettings.counter = ++counter;
        }
        return transferSession;
    }
}
