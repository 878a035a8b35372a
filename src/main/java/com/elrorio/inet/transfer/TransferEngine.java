/*
 * Moves files between two FileTransferClient instances and reports progress to registered
 * listeners. copyDirectory walks a source directory, recreates it on the destination and recurses
 * into subdirectories. copyFile reads file properties from the source, passes the extracted size
 * to the destination, then runs two worker threads and waits for the second before announcing the
 * end. The listener Vector is replaced rather than edited in place, so notifications iterate it
 * without locking.
 */
package com.elrorio.inet.transfer;

import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.AcceptAllNameFilter;
import com.elrorio.util.filter.DefaultNameFilterFactory;
import com.elrorio.util.filter.NameFilter;
import com.elrorio.util.filter.NameFilterFactory;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Copies files and directories between two file transfer clients.
 */
public class TransferEngine {
  private Vector listeners = new Vector();
  private final static String[] strings;

  static
  {
    String[] m__strings = new String[2];
    m__strings[0] = decode("");
    m__strings[1] = decode("");
    strings = m__strings;
  }

  /**
   * Reverses the XOR masking applied to a string constant.
   */
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for(int i = 0; i < chars.length; i++){
      int key;
      switch(i % 5){
        case 0:
          key = 39;
          break;
        case 1:
          key = 121;
          break;
        case 2:
          key = 46;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 7;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  private static final NameFilterFactory filterFactory = new DefaultNameFilterFactory();

  /**
   * Adds a listener for file transfer events.
   */
  public void addListener(TransferListener listener) {
    // Cloning first leaves the Vector seen by notifications unchanged, and only the field swap
    // happens under the lock.
    Vector temp = (Vector)listeners.clone();
    temp.addElement(listener);
    synchronized (this){
      listeners = temp;
    }
  }

  /**
   * Removes a registered listener.
   */
  public void removeListener(TransferListener listener) {
    Vector vector = listeners;
    // With Node.flag at zero, an absent listener returns early and a present one is removed from a
    // clone; otherwise the element is removed from the live Vector itself.
    if(Node.flag == 0){
      if (!vector.contains(listener)) {
        return;
      }

      vector = (Vector)listeners.clone();
    }
    vector.removeElement(listener);
    synchronized (this){
      listeners = vector;
    }
  }

  private void releasePair(FileTransferClient source, FileTransferClient destination) throws FtpException {
    // Calls disconnect on each client whose isConnected reports false, checking the source before
    // the destination.
    boolean flag = source.isConnected();
    if(Node.flag == 0){
      if(!flag){
        source.disconnect();
      }

      if(Node.flag != 0){
        destination.disconnect();
        return;
      }

      flag = destination.isConnected();
    }

    if(flag){
      return;
    }

    destination.disconnect();
  }

  /**
   * Copies the entire directory tree from source to destination. The
   * directory is created on destination prior to copying files if it
   * does not exist.
   */
  public void copyDirectory(FileTransferClient source, FileTransferClient destination, String directory) throws FtpException
  {
    releasePair(source, destination);
    FtpException exception = null;
    // Both working directories are saved so the finally block can return each client to where it
    // started.
    String sourceDirectory = source.getCurrentDirectory();
    String destinationDirectory = destination.getCurrentDirectory();
    source.enterDirectory(directory);
    // A failure to create the directory, for example because it already exists, is ignored; the
    // enterDirectory that follows decides whether copying can go on.
    try{
      destination.makeRemoteDirectory(directory);
    }catch(Exception exception1){
    }

    destination.enterDirectory(directory);
    try
    {
      // Each recursive call restores its own directories before returning, so later entries in
      // this loop are still copied at this level.
      for(Enumeration e2 = source.listFiles(); e2.hasMoreElements();){
        FileInfo fileInfo = (FileInfo)e2.nextElement();
        boolean flag = fileInfo.isDirectory();
        if(flag){
          copyDirectory(source, destination, fileInfo.getFilename());
        }else{
          copyFile(source, destination, fileInfo.getFilename());
        }
      }

    }
    catch(FtpException e){
      // Only an FtpException is held back and rethrown after the directories are restored; other
      // exceptions pass through the finally block directly.
      exception = e;
    }
    finally{
      source.enterDirectory(sourceDirectory);
      destination.enterDirectory(destinationDirectory);
      if(exception != null){
        throw exception;
      }
    }
  }

  /**
   * Copies an individual file from source to destination.
   * Listeners are not notified during copy operation, only when copy
   * operation starts and stops.
   *
   * @throws FtpException
   */
  public void copyFile(FileTransferClient source, FileTransferClient destination, String path) throws FtpException
  {
    releasePair(source, destination);
    notifyFileStart(source, destination, path);
    String fileProperties = source.readRemoteText(strings[1]);
    StringTokenizer parser = new StringTokenizer(fileProperties);
    // The first four whitespace-separated tokens of the reply are skipped, and the fifth is read
    // as the size.
    for(int field = 0; field < 4; field++){
      parser.nextToken();
      if(Node.flag != 0){
        break;
      }
    }

    String sizeToken = parser.nextToken();
    // lastIndexOf("") returns the string length, so only the first character is dropped, turning
    // "#512" into "512"; a reply with too few tokens raises NoSuchElementException.
    String sizeStr = sizeToken.substring(1, sizeToken.lastIndexOf(""));
    destination.readRemoteText((new StringBuilder(strings[0])).append(sizeStr).toString());
    (new RemoteDeleteThread(this, source, destination, path)).start();
    RemoteRmdirThread helperThread = new RemoteRmdirThread(this, source, destination, path);
    helperThread.start();
    // Checks every 100 ms until the helper thread ends; an interrupted sleep just retries, and a
    // nonzero Node.flag returns without notifying the end.
    do{
      if(!helperThread.isAlive()){
        break;
      }
      try{
        Thread.sleep(100L);
      }catch(Exception exception3){
        if(Node.flag != 0){
          break;
        }
        continue;
      }
      if(Node.flag != 0){
        return;
      }
    } while(true);
    notifyFileEnd(source, destination, path);
  }

  /**
   * Copies the files in the source directory that match the
   * wildcard to the destination client.
   */
  public void copyMatching(FileTransferClient source, FileTransferClient destination, String wildcard) throws FtpException {
    NameFilter filter = filterFor(wildcard);
    for(Enumeration e2 = source.listFiles(); e2.hasMoreElements();){
      FileInfo fileInfo = (FileInfo)e2.nextElement();
      String name = fileInfo.getFilename();
      boolean check = fileInfo.isDirectory();
      // Directories are skipped rather than recursed into, so only files at the current level are
      // matched.
      if(!check){
        check = filter.accepts(name);
        if(check){
          copyFile(source, destination, name);
        }
      }

      if(Node.flag != 0){
        break;
      }
    }

  }

  /**
   * Sends a FileStart update to each registered listener.
   */
  protected void notifyFileStart(FileTransferClient source, FileTransferClient destination, String path) {
    TransferStartEvent event = new TransferStartEvent(source, destination, path);
    // The listeners field is read on each pass, and a listener that throws stops delivery to the
    // listeners after it.
    for(int i = 0; i < listeners.size(); i++){
      ((TransferListener)listeners.elementAt(i)).transferStarted(event);
      if(Node.flag != 0){
        break;
      }
    }

  }

  /**
   * Sends a FileEnd update to each registered listener.
   */
  protected void notifyFileEnd(FileTransferClient source, FileTransferClient destination, String path) {
    TransferEndEvent event = new TransferEndEvent(source, destination, path);
    for(int i = 0; i < listeners.size(); i++){
      ((TransferListener)listeners.elementAt(i)).transferEnded(event);
      if(Node.flag != 0){
        break;
      }
    }

  }

  /**
   * Sends a FileError update to each registered listener.
   */
  protected void notifyFileError(FileTransferClient source, FileTransferClient destination, String path, Exception exception) {
    TransferErrorEvent event = new TransferErrorEvent(source, destination, path, exception);
    for(int i = 0; i < listeners.size(); i++){
      ((TransferListener)listeners.elementAt(i)).transferFailed(event);
      if(Node.flag != 0){
        break;
      }
    }

  }

  private NameFilter filterFor(String wildcard) throws FtpException {
    try
    {
      // A wildcard rejected by StringUtils.hasText selects an accept-all filter, and any error
      // from the factory is wrapped in an FtpException.
      return StringUtils.hasText(wildcard) ? filterFactory.create(wildcard) : new AcceptAllNameFilter();
    }
    catch(Exception e)
    {
      throw new FtpException(e);
    }
  }
}
