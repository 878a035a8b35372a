/*
 * Holds what is needed to reach a remote file server and turns it into a FileTransfer. Callers
 * build an instance from credentials, from a copy or from an existing transfer, and adjust it
 * through setters. They then call createTransfer, which either returns the stored transfer or
 * builds one for the chosen protocol and applies the port and any proxy to it. The built transfer
 * is stored in the instance, so later calls return that same object. A port of -1 means unset, and
 * getDefaultPort then picks a value from the protocol.
 */
package com.elrorio.connection;

import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.FileTransferException;
import com.elrorio.filetransfer.FtpTransfer;
import com.elrorio.filetransfer.FtpsImplicitTransfer;
import com.elrorio.filetransfer.FtpsTransfer;
import com.elrorio.filetransfer.SftpTransfer;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.File;

/**
 * Connection settings: host, credentials, key file, port, proxy and protocol, plus a directory
 */
public class ConnectionSettings {

  String host;
  String username;
  String password;
  String directory;   //direcorty associated witht the connection

  //ssh parameters
  File keyFile = null;
  String passphrase = null;
  /**
   * -1 marks no explicit port: createTransfer leaves the new transfer's port alone, and
   * getDefaultPort derives one from the protocol.
   */
  int port = -1;

  //proxy settings
  String proxyHost = null;
  /**
   * While this stays 0, createTransfer skips all proxy setup, whatever the other proxy fields
   * hold.
   */
  int proxyPort = 0;
  String proxyUsername = null;
  String proxyPassword = null;
  String proxyType = null;

  //transfer
  FileTransfer transfer = null;

  //protocol
  public static final int PROTOCOL_FTP = 0;
  public static final int PROTOCOL_FTPS_IMPLICIT = 1;
  public static final int PROTOCOL_FTPS = 2;
  public static final int PROTOCOL_SFTP = 3;
  public static final int PROTOCOL_RESERVED_4 = 4;
  public static final int PROTOCOL_RESERVED_5 = 5;
  public static final int PROTOCOL_RESERVED_6 = 6;
  /**
   * Any value outside the constants above is handled like FTP by createTransfer, getProtocolName
   * and getDefaultPort.
   */
  int protocol = PROTOCOL_FTP;
  /**
   * Decoded once when the class loads. Index 0 is compared with the proxy type in createTransfer,
   * and the other entries are returned by getProtocolName.
   */
  private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};

  /**
   * XOR-decodes a stored string
   */
  private static String decode(String text) {
    // Each character is XORed with a key chosen by its position modulo 5, so the keys repeat every
    // five characters. For index 7, 7 % 5 is 2 and the key is 102. Because XOR with the same key
    // undoes itself, running a result through again restores the input.
    char[] chars = text.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 15;
          break;
        case 1:
          key = 33;
          break;
        case 2:
          key = 102;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 69;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning returns the pooled instance shared by all equal strings.
    return new String(chars).intern();
  }

  /**
   * Creates a host-username-password connection settings
   *
   * @param host     host name/ip
   * @param username user name
   * @param password password
   */
  public ConnectionSettings(String host, String username, String password) {
    // Delegates with an empty directory rather than null.
    this(host, username, password, "");
  }

  /**
   * Creates connection settings with host, username, password and directory
   *
   * @param host host
   * @param username username
   * @param password password
   * @param directory directory
   */
  public ConnectionSettings(String host, String username, String password, String directory) {
    this.host = host;
    this.username = username;
    this.password = password;
    this.directory = directory;
  }

  /**
   * Copy constructor
   *
   * @param connectionSettings settings to copy
   */
  public ConnectionSettings(ConnectionSettings connectionSettings) {
    // Strings are immutable, so sharing them is enough. The key file is rebuilt from its absolute
    // path, so the copy points to an absolute location even when the source held a relative one.
    this.host = connectionSettings.getHost();
    this.username = connectionSettings.username;
    this.password = connectionSettings.password;
    this.directory = connectionSettings.directory;

    if (connectionSettings.keyFile != null) {
      this.keyFile = new File(connectionSettings.keyFile.getAbsolutePath());
    }
    this.passphrase = connectionSettings.passphrase;
    this.protocol = connectionSettings.protocol;
    this.port = connectionSettings.port;

    //proxy settings
    this.proxyType = connectionSettings.proxyType;
    this.proxyHost = connectionSettings.proxyHost;
    this.proxyPort = connectionSettings.proxyPort;
    this.proxyUsername = connectionSettings.proxyUsername;
    this.proxyPassword = connectionSettings.proxyPassword;

    // Only the reference is copied, so both settings objects return the same transfer from
    // createTransfer.
    this.transfer = connectionSettings.transfer;
  }

  /**
   * Creates new connection settings using values from an existing transfer object
   *
   * @param transfer file transfer used as settings
   */
  public ConnectionSettings(FileTransfer transfer) {
    this.transfer = transfer;

    // Only host, username and port come from the transfer. Password, directory, key file and proxy
    // stay unset, and the protocol stays FTP.
    host = this.transfer.getHostname();
    username = this.transfer.getUsername();
    port = this.transfer.getPort();
  }

  public void setKeyFile(File keyFile) {
    this.keyFile = keyFile;
  }

  public String getHost() {
    return host;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public File getKeyFile() {
    return keyFile;
  }

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public int getProtocol() {
    return protocol;
  }

  public String getProtocolName() {
    // Maps each protocol to an entry of the decoded table. Unknown values get the same entry as
    // FTP.
    switch (protocol) {
      case PROTOCOL_FTP:
        return strings[1];
      case PROTOCOL_FTPS_IMPLICIT:
        return strings[2];
      case PROTOCOL_FTPS:
        return strings[4];
      case PROTOCOL_SFTP:
        return strings[3];
      default:
        return strings[1];
    }
  }

  public void setProtocol(int protocol) {
    this.protocol = protocol;
  }

  /**
   * Creates a file transfer for these settings
   *
   * @return transfer
   */
  public FileTransfer createTransfer() throws FileTransferException {
    // A stored transfer is disconnected if it is connected and returned at once. The port and
    // proxy steps below therefore run only for a newly built transfer.
    if (transfer != null) {
      if (transfer.isConnected()) {
        transfer.disconnect();
      }
      return transfer;

    } else {

      switch (protocol) {
        case PROTOCOL_FTP:
          transfer = new FtpTransfer(getHost(), getUsername(), getPassword());
          break;

        case PROTOCOL_FTPS_IMPLICIT:
          transfer = new FtpsImplicitTransfer(getHost(), getUsername(), getPassword());
          break;

        case PROTOCOL_FTPS:
          transfer = new FtpsTransfer(getHost(), getUsername(), getPassword());
          break;

        case PROTOCOL_SFTP:
          // Without a key file, only the password is used. With a key file, a null passphrase is
          // passed as an empty string.
          SshParameters parameters = (keyFile == null ?
                  new SshParameters(getHost(), port, getUsername(), getPassword()) :
                  (passphrase != null ?
                          new SshParameters(getHost(), port, getUsername(), getPassword(), keyFile, passphrase) :
                          new SshParameters(getHost(), port, getUsername(), getPassword(), keyFile, "")
                  )
          );
          transfer = new SftpTransfer(parameters);
          break;

        default:
          transfer = new FtpTransfer(getHost(), getUsername(), getPassword());
          break;
      }
    }

    // Only an explicit port is pushed to the new transfer. For SFTP it was also passed in the
    // parameters above.
    if (port != -1) {
      transfer.setPort(port);
    }

    // The proxy is applied only when all of these hold: the type is non-null, the type does not
    // match the first decoded string (ignoring case), the host is not blank and the port is not 0.
    if (proxyType != null && !proxyType.equalsIgnoreCase(strings[0]) && proxyHost != null && !proxyHost.trim().isEmpty() && proxyPort != 0) {
      transfer.setProxyType(proxyType);
      transfer.setProxyHost(proxyHost, proxyPort);

      // Proxy credentials are sent only with a non-blank username, and the password may still be
      // null.
      if (proxyUsername != null && !proxyUsername.trim().isEmpty()) {
        transfer.setProxyAuthentication(proxyUsername, proxyPassword);
      }
    }

    return transfer;
  }

  public void setTransfer(FileTransfer transfer) {
    this.transfer = transfer;
  }

  public int getDefaultPort() {

    // An explicit port is returned unchanged. For -1 the protocol decides: FTPS implicit gives
    // 990, SFTP gives 22, and FTP, explicit FTPS or any unknown protocol gives 21.
    switch (port) {
      case -1:
        if (getProtocol() == ConnectionSettings.PROTOCOL_FTP) {
          return 21;
        }
        if (getProtocol() == ConnectionSettings.PROTOCOL_SFTP) {
          return 22;
        }
        if (getProtocol() == ConnectionSettings.PROTOCOL_FTPS_IMPLICIT) {
          return 990;
        }
        if (getProtocol() == ConnectionSettings.PROTOCOL_FTPS) {
          return 21;
        }
        return 21;
    }

    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public String getProxyUsername() {
    return proxyUsername;
  }

  public void setProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public void setProxyType(String proxyType) {
    this.proxyType = proxyType;
  }

  public String getProxyType() {
    return this.proxyType;
  }
}
