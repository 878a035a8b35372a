/*
 * Captures everything printed to it in an in-memory byte buffer and forwards that text to a Swing
 * text area on the event thread. After each write or print, enqueueOutput decodes the collected
 * bytes into one String, empties the byte buffer, queues the String in a concurrent queue and
 * schedules this object with SwingUtilities.invokeLater. On the event thread, run calls drainQueue
 * to move queued strings into a StringBuilder and then appends that builder to the text area only
 * while TransferPanel.paused or echoEnabled is true. The concurrent queue is what lets a writing
 * thread hand text to the event thread.
 */
package com.elrorio.ftpapplet.console;

import com.elrorio.io.crypto.ResizableByteArrayOutputStream;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ConsoleStream
        extends PrintStream
        implements Runnable {

  protected Queue<String> pendingText;
  private StringBuilder buffer;
  protected JTextArea textArea;
  protected boolean echoEnabled;
  /**
   * The charset name is computed once at class load by passing a literal through xorChars;
   * readOutput decodes with it and uses the platform default if the JVM rejects the name.
   */
  private static final String charsetName = new String(xorChars("".toCharArray())).intern();
  public ConsoleStream(JTextArea textArea, boolean echoEnabled) {
    // Autoflush is on, so println output reaches the byte buffer at once, before enqueueOutput
    // reads it.
    super(new ResizableByteArrayOutputStream(),  true);
    this.pendingText = new ConcurrentLinkedQueue<String>();
    this.buffer = new StringBuilder();
    this.echoEnabled = echoEnabled;
    this.textArea = textArea;
  }

  /**
   * textArea stays null and echoEnabled false until attachTo or setEchoEnabled set them.
   */
  public ConsoleStream() {
    super(new ResizableByteArrayOutputStream(), true);
    this.pendingText = new ConcurrentLinkedQueue<String>();
    this.buffer = new StringBuilder();
  }



  /**
   * Each write, print and println override works the same way: PrintStream first encodes the value
   * into the byte buffer, then enqueueOutput moves whatever has collected into the queue.
   */
  public void write(final int b) {
    super.write(b);
    enqueueOutput();
  }
  
  public void write(final byte[] buf, final int off, final int len) {
    super.write(buf, off, len);
    enqueueOutput();
  }
  
  public void println() {
    super.println();
    enqueueOutput();
  }
  
  public void print(final boolean b) {
    super.print(b);
    enqueueOutput();
  }
  
  public void print(final char c) {
    super.print(c);
    enqueueOutput();
  }
  
  public void print(final int n) {
    super.print(n);
    this.enqueueOutput();
  }
  
  public void print(final long n) {
    super.print(n);
    this.enqueueOutput();
  }
  
  public void print(final float n) {
    super.print(n);
    this.enqueueOutput();
  }
  
  public void print(final double n) {
    super.print(n);
    this.enqueueOutput();
  }
  
  public void print(final char[] chars) {
    super.print(chars);
    this.enqueueOutput();
  }
  
  public void print(final String s) {
    super.print(s);
    this.enqueueOutput();
  }
  
  public void print(final Object o) {
    super.print(o);
    this.enqueueOutput();
  }
  
  public void println(final boolean b) {
    super.println(b);
    this.enqueueOutput();
  }
  
  public void println(final char c) {
    super.println(c);
    this.enqueueOutput();
  }
  
  public void println(final int n) {
    super.println(n);
    this.enqueueOutput();
  }
  
  public void println(final long n) {
    super.println(n);
    this.enqueueOutput();
  }
  
  public void println(final float v) {
    super.println(v);
    this.enqueueOutput();
  }
  
  public void println(final double v) {
    super.println(v);
    this.enqueueOutput();
  }
  
  public void println(final char[] x) {
    super.println(x);
    this.enqueueOutput();
  }
  
  public void println(final String x) {
    super.println(x);
    this.enqueueOutput();
  }
  
  public void println(final Object x) {
    super.println(x);
    this.enqueueOutput();
  }
  
  /**
   * Buffered and queued text is thrown away before the stream closes, so nothing written earlier
   * reaches the text area afterwards.
   */
  public void close() {
    this.buffer.delete(0, this.buffer.length());
    this.pendingText.clear();
    super.close();
  }
  
  /**
   * Appends the entire accumulated builder, not just the newest text; an empty builder appends
   * nothing.
   */
  public void attachTo(final JTextArea textArea) {
    this.textArea = textArea;
    final String string = this.buffer.toString();
    if (string.length() != 0) {
      textArea.append(string);
    }
  }
  
  /**
   * Runs on the Swing event thread through invokeLater; text is always drained, but it is shown
   * only while paused or echoing.
   */
  public void run() {
    this.drainQueue();
    if (TransferPanel.paused == true || this.echoEnabled == true) {
      this.attachTo(this.textArea);
    }
  }
  
  
  public void setEchoEnabled(final boolean echoEnabled) {
    this.echoEnabled = echoEnabled;
  }
  
  /**
   * XORs each char in place with one of five keys chosen by index mod 5 and returns the same
   * array; for example index 7 gives 7 % 5 = 2 and key 66.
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
        case 0 -> 6;
        case 1 -> 76;
        case 2 -> 66;
        case 3 -> 127;
        default -> 122;
      }));
      result[i] = c;
    }

    return result;
  }

  /**
   * Each call queues one string and schedules one run, but a single run drains all queued strings,
   * so later runs may find the queue empty.
   */
  protected void enqueueOutput() {
    final String outputString = this.readOutput();
    this.pendingText.offer(outputString);
    SwingUtilities.invokeLater(this);
  }
  
  /**
   * The finally block resets the byte stream on both the normal and the fallback path, so the next
   * call decodes only bytes written after this one.
   */
  protected String readOutput() {
    final ResizableByteArrayOutputStream byteArrayOutputStream = (ResizableByteArrayOutputStream) this.out;
    final byte[] buffer = byteArrayOutputStream.getBuffer();
    final int count = byteArrayOutputStream.getCount();
    try {
      return new String(buffer, 0, count, ConsoleStream.charsetName);
    } catch (UnsupportedEncodingException ex) {
      return new String(buffer, 0, count);
    } finally {
      byteArrayOutputStream.reset();
    }
  }
  
  /**
   * When paused or echoing, a fresh builder means attachTo appends only the text drained in this
   * pass; otherwise text keeps piling up in the builder. While paused, the loop stops after one
   * string and leaves the rest queued for later runs.
   */
  protected void drainQueue() {
    if (TransferPanel.paused == true || this.echoEnabled == true) {
      this.buffer = new StringBuilder();
    }
    String nextString = null;
    final Queue<String> queue = this.pendingText;
    while ((nextString = queue.poll()) != null) {
      this.buffer.append(nextString);
      if (TransferPanel.paused == true) {
        break;
      }
    }
  }
}
