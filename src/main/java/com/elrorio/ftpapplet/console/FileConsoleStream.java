/*
 * Sends console text to a temporary file instead of keeping it in memory, and replays that file
 * into a text area when one is attached. The constructor creates the temp file, registers it with
 * TempFileRegistry and opens an output stream on it. run, scheduled by the inherited
 * enqueueOutput, calls the overridden drainQueue, which encodes each queued string with
 * charsetName2 and writes it to the file. attachTo reads the file back in 64 KiB chunks, close
 * closes the file stream, and reopen starts a new stream on the same path, which FileOutputStream
 * truncates.
 */
package com.elrorio.ftpapplet.console;

import com.elrorio.ftpapplet.TempFileRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JTextArea;

public class FileConsoleStream
        extends ConsoleStream {

  private FileOutputStream fos;
  private File file;
  
  /**
   * Byte size of the read buffer attachTo uses for each chunk of the file.
   */
  private static int chunkSize = 65536;
  private static String charsetName2 = decodeString(decodeChars(""));
  private static final String[] tempNames;

  static {
    // createTempFile takes tempNames[1] as the prefix and tempNames[0] as the suffix.
    tempNames = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")) };
  }

  /**
   * Any failure here is only printed, which leaves file or fos null.
   */
  public FileConsoleStream() {
    super();
    this.fos = null;
    this.file = null;
    try {
      // Replaces the queue that the superclass constructor created.
      this.pendingText = new ConcurrentLinkedQueue<String>();
      this.file = File.createTempFile(FileConsoleStream.tempNames[1], FileConsoleStream.tempNames[0]);
      TempFileRegistry.register(this.file);
      this.fos = new FileOutputStream(this.file);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Opening a FileOutputStream on the existing path truncates the file, so earlier console text is
   * lost.
   */
  public void reopen() {
    try {
      this.pendingText = new ConcurrentLinkedQueue<String>();
      this.file = new File(this.file.getAbsolutePath());
      this.fos = new FileOutputStream(this.file);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  public File getFile() {
    return this.file;
  }
  
  /**
   * paused is read once on entry; when it is true, only the first chunk is appended before the
   * method returns. Arrays.copyOf trims the last chunk to the number of bytes actually read.
   */
  public void attachTo(final JTextArea textArea) {
    boolean paused = TransferPanel.paused;
    try {
      final FileInputStream fileInputStream = new FileInputStream(this.file);
      final byte[] array = new byte[FileConsoleStream.chunkSize];
      int read = -1;
      while ((read = fileInputStream.read(array, 0, array.length)) != -1) {
        textArea.append(new String(Arrays.copyOf(array, read), FileConsoleStream.charsetName2));
        if (paused == true) {
          return;
        }
        if (paused == true) {
          break;
        }
      }
      fileInputStream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Unlike the superclass, run only writes queued text to the file and never appends it to the
   * text area.
   */
  public void run() {
    this.drainQueue();
  }
  
  protected void drainQueue() {
    boolean paused = TransferPanel.paused;
    try {
      String nextString = null;
      final Queue<String> queue = this.pendingText;
      boolean stopped = false;
      boolean b;
      // The loop ends one of three ways: the queue is empty, so b is false and the file is
      // flushed; paused, which stops before writing the polled string, with b holding whether the
      // channel is open; or a closed channel, where b is forced true and nothing is flushed.
      while (true) {
        if ((nextString = queue.poll()) == null) {
          b = stopped;
          break;
        }
        final byte[] bytes = nextString.getBytes(FileConsoleStream.charsetName2);
        b = this.fos.getChannel().isOpen();
        if (paused == true) {
          break;
        }
        if (b) {
          this.fos.write(bytes, 0, bytes.length);
          continue;
        }
        // the file has been closed: stop draining and skip the flush
        stopped = true;
        b = stopped;
        break;
      }
      if (!b) {
        this.fos.flush();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Returns early only when not paused and no file stream exists; only the file stream is closed,
   * without the superclass close.
   */
  public void close() {
    try {
      final FileOutputStream fos = this.fos;
      if (TransferPanel.paused == false && fos == null) {
        return;
      }
      this.fos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Only a one-character string is changed, by XOR with 81; empty or longer strings come back
   * unchanged.
   */
  private static char[] decodeChars(final String s) {
    final char[] charArray = s.toCharArray();
    if (charArray.length == 1) {
      final int index = 0;
      final char original = charArray[index];
      final int key = 81;
      final char decoded = (char)(original ^ key);
      charArray[index] = decoded;
    }
    return charArray;
  }
  
  /**
   * XORs each char in place with a key chosen by index mod 5, for example index 4 gives key 81,
   * and returns the result as an interned String.
   */
  private static String decodeString(final char[] array) {
    char[] chars = array;
    for (int length = array.length, i = 0; i < length; ++i) {
      final char original = chars[i];
      final int index = i;
      int key = 0;
      switch (i % 5) {
        case 0: {
          key = 18;
          break;
        }
        case 1: {
          key = 1;
          break;
        }
        case 2: {
          key = 101;
          break;
        }
        case 3: {
          key = 79;
          break;
        }
        default: {
          key = 81;
          break;
        }
      }
      chars[index] = (char)(original ^ key);
    }
    return new String(array).intern();
  }
}
