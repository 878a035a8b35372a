package com.elrorio.ftpapplet.transfer;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.TransferSession;
import com.elrorio.ftpapplet.site.SiteProfile;

/**
 *  <code>TransferSession</code> over HTTP constructed for each session
 *
   */
public class HttpTransferFactory implements TransferFactory {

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
    ClientConfiguration clientConfiguration = new ClientConfiguration();

    clientConfiguration.setSocketBufferSizeHints(TransferSettings.context.getSocketSendBufferSizeHint(), TransferSettings.context.getSocketReceiveBufferSizeHint());
    clientConfiguration.setMaxConnections(TransferSettings.context.getMaxConnections());
    clientConfiguration.setMaxErrorRetry(TransferSettings.context.getMaxErrorRetry());
    clientConfiguration.setProtocol(Protocol.HTTP);
    return new TransferSession(profile.getUsername(), profile.getRemoteRoot(), clientConfiguration, profile.isVerbose());
  }
}
