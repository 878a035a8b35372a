package com.elrorio.inet.sftp;

/**
 * An exception which indicates that the file was not found.
 */
public class SftpFileNotFoundException extends SftpException {
  private String filename;
  private static final String messageSuffix = decode("".toCharArray());
  private static final String messagePrefix = decode("".toCharArray());

  /**
   * Restores a string literal stored with this class's character key.
   */
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 83;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 14;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 35;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Constructs an file not found exception for the specified filename.
   *
   * @param filename        the filename that was not found
   */
  public SftpFileNotFoundException(String filename) {
    super(messagePrefix + filename + messageSuffix);
    this.filename = filename;
  }

  /**
   * Returns the filename that was not found.
   *
   * @return the filename that was not found.
   */
  public String getFilename() {
    return filename;
  }
}
