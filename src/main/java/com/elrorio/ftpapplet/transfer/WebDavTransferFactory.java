/*
 * Builds a WebDAV FileTransfer from a site profile's host, user and remote root. When the profile
 * is enabled, a PKCS12 key store is loaded from the file path in the profile's comment, unlocked
 * with the profile's notes as password, and handed to the transfer. The block size then comes from
 * TransferSettings.context. Key store errors become FileTransferException, and create wraps every
 * failure in TransferException.
 */
package com.elrorio.ftpapplet.transfer;

import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.FileTransferException;
import com.elrorio.filetransfer.WebDavFileTransfer;
import com.elrorio.ftpapplet.site.SiteProfile;

import java.io.FileInputStream;
import java.security.KeyStore;

/**
 *  traditional <code>WebDavFileTransfer</code> constructed for each session
 *
   */
public class WebDavTransferFactory implements TransferFactory {
  private static final String keyStoreType = new String(xorChars("".toCharArray())).intern();

  /**
   * creates new instance of FileTransfer implementation using specified site
   * profile
   *
   * @param  profile associated <code>SiteProfile</code>
   * @return <code>FileTransfer</code> instance
   * @throws TransferException upon encountering communication or implementation
   *      error
   */
  public FileTransfer create(SiteProfile profile) throws TransferException  {
    try {
      WebDavFileTransfer transfer = new WebDavFileTransfer(profile.getHost(), profile.getUsername(), profile.getRemoteRoot());
      // The key store is loaded before the block size is set, so a failed load ends create without
      // setting it.
      configureKeyStore(transfer, profile);
      setBlockSize(transfer);
      return transfer;
    } catch(Exception e) {
      throw new TransferException(e);
    }
  }

  private void setBlockSize(WebDavFileTransfer transfer) throws Exception {
    // Uses the context's WebDAV-specific block size, not the general one.
    int blockTransferSize = TransferSettings.context.getWebDavBlockTransferSize();
    transfer.setBlockTransferSize(blockTransferSize);
  }

  /**
   * Does nothing unless profile.isEnabled is true; the notes string serves both as the store
   * password and as the value passed to loadKeyStore.
   */
  private void configureKeyStore(WebDavFileTransfer transfer, SiteProfile profile) throws FileTransferException {
    try {
      if (profile.isEnabled()) {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream is = new FileInputStream(profile.getComment());
        keyStore.load(is, profile.getNotes().toCharArray());
        is.close();
        transfer.loadKeyStore(keyStore, profile.getNotes());
      }
    } catch(Exception e) {
      throw new FileTransferException(e.getMessage(), e);
    }
  }

    /**
     * XORs each char in place with a key picked by index mod 5, for example index 5 gives key
     * 0x25, and returns the same array.
     */
    private static char[] xorChars(final char[] chars)
    {
        char[] result = chars;
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            char c = result[i];
            c = (char) (c ^ (switch (i % 5)
            {
                case 0 -> 0x25;
                case 1 -> 0x22;
                case 2 -> 0x79;
                case 3 -> 0x57;
                default -> 0x7E;
            }));
            result[i] = c;
        }
        return result;
    }
}
