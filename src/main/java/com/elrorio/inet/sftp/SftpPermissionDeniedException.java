package com.elrorio.inet.sftp;

/**
 * An exception indicating that the permission is not allowed on the
 * resource.
 */
public class SftpPermissionDeniedException extends SftpException {
  private String resource;
  private static final String strings = decode("".toCharArray());

  /**
   * Restores a string literal stored with this class's character key.
   */
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 27;
          break;
        case 1:
          key = 82;
          break;
        case 2:
          key = 36;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 37;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Constructs a permission denied exception which indicates that a
   * restricted operation was attempted on a particular resource.
   *
   * @param resource        the resource attemted to access.
   */
  public SftpPermissionDeniedException(String resource) {
    super(strings+resource);
    this.resource = resource;
  }

  /**
   * Returns the resource attemted to access.
   * @return resource        the resource attemted to access.
   */
  public String getResource() {
    return resource;
  }
}
