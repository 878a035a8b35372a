package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * This is an abstract object which represents an SFTP packet.
 */
public abstract class SftpPacket {
  private static final String messageSeparator = decode("".toCharArray());
  private static final String methodName = decode("".toCharArray());
  private static final Class[] readParamTypes = new Class[] {InputStream.class, String.class};
  protected final int type;
  protected long id =0;
  public static boolean enabled = false;

  /**
   * Restores a string literal stored with this class's character key.
   */
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 120;
          break;
        case 1:
          key = 54;
          break;
        case 2:
          key = 125;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 86;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Reads a specific packet type from an <code>InputStream</code>
   * using reflection.
   *
   * @param in              the stream to read from
   * @param type            the name of the packet to instantiate
   * @param charset         an SSH-2 string containing the charset to be used.
   * @exception SftpException    if any I/O occurred
   * @see #readFrom(SshReader, Class)
   */
  public static SftpPacket readFrom(InputStream in, Class type,
                                            String charset)
                                     throws SftpException {
    try {
      Method m = readMethod(type); // throws NoSuchMethodException
      SftpPacket packet = (SftpPacket)m.invoke(null, new Object[] {in, charset});
      return packet;
    } catch (InvocationTargetException ie) {
      Throwable targetException = ie.getTargetException();
      throw new SftpException(targetException.getClass().getName() + messageSeparator +
                               targetException.getMessage(), ie);
    } catch (Exception e) {
      Throwable cause = !SftpPacket.enabled ? (e instanceof SftpException ? ((SftpException) e).getCause()
        : e) : e;
      throw new SftpException(e.getClass().getName() + messageSeparator +
                               e.getMessage(), cause);
    }
  }

  /**
   * Reads a specific packet type from an <code>SshReader</code>
   * using reflection.
   *
   * @param in          the reader to use
   * @param type        the name of the packet to instantiate
   * @throws SftpException if an I/O error occurs
   * @return packet     the instance object
   */
  public static SftpPacket readFrom(SshReader in, Class type)
                                     throws SftpException {
    SftpPacket packet;
    try {
      Method m = readMethod(type); // throws NoSuchMethodException
      packet = (SftpPacket)m.invoke(null, new Object[] {in, "UTF-8"});
    } catch (InvocationTargetException ie) {
      throw new SftpException(ie.getTargetException());
    } catch (Throwable e) {
      throw SftpException.wrap(e);
    }
    return packet;
  }
  /**
   * This constructor creates an SshPacket with a specific type.
   *
   * @param id              the packet type
   * @see #getType
   */
  // the public static reader that takes the stream and the charset
  private static Method readMethod(Class type) throws NoSuchMethodException {
    for (Method m : type.getMethods()) {
      if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), readParamTypes)) {
        return m;
      }
    }
    throw new NoSuchMethodException(type.getName());
  }

  protected SftpPacket(int id) {
    this.type = id;
  }

  /**
   * Returns the packet's type.
   *
   * @return the packet's type
   */
  public int getType() {
    return type;
  }

  /**
   * Associates a request ID with a specific SSH2 command.
   *
   * @param id              the request ID
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * Returns this packet's associated request ID.
   *
   * @return this packet's associated request ID.
   * @see #setId
   */
  public long getId() {
    return id;
  }

  /**
   * Writes this packet to this stream.
   *
   * @param out             the stream to write to
   * @param charset         an SSH-2 string containing the charset to be used.
   * @exception java.io.IOException if any I/O occurred
   * @see #readFrom(SshReader, Class)
   */
  public void writeTo(OutputStream out, String charset)
                       throws IOException {
    Assertions.notNull(out);
    SshByte.writeIntTo(type, out);
    SshUint32.writeLongTo(id, out);
  }

  /**
   * Writes this packet to this writer.
   *
   * @param out             the writer to write to
   * @exception java.io.IOException if any I/O occurred
   */
  public void writeTo(SshWriter out) throws IOException {
    Assertions.notNull(out);
    out.writeByte(type);
    out.writeUint32(id);
  }
}
