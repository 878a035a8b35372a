/*
 * Exposes one RemoteSession through the calls of a file transfer client: connecting and logging
 * in, folder and file commands, listings, single and batch uploads and downloads, streams, key
 * stores and settings. Most methods send commands through the session and then tell the registered
 * ClientListeners what changed. Folder transfers first collect the file list and create the
 * folders. They then either copy the files one by one on the calling thread or split them over
 * worker threads that share the same session and are kept in registries so they can be cancelled
 * by name. The upload and download methods reset the session's state before each transfer.
 */
package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.FileInfo;
import com.elrorio.inet.transfer.FtpException;
import com.elrorio.inet.transfer.HeaderReader;
import com.elrorio.inet.transfer.ListingParser;
import com.elrorio.inet.transfer.ProgressListener;
import com.elrorio.io.crypto.FileSource;
import com.elrorio.keystore.storage.KeyStoreResource;
import com.elrorio.keystore.storage.file.FileKeyStoreSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * FTP over TLS client, explicit (AUTH TLS) or implicit: the operations of a
 * file transfer on one {@link RemoteSession}, the folder transfers on it or,
 * with several connections, on worker threads.
 */
public class FtpsClient
{
   public FtpsClient(String hostname, String username, String password, int port)
   {
      // Holds only the connection details; nothing is sent until connect is called.
      session = new RemoteSession(hostname, username, password);
      session.setPort(port);
   }

   //--------------------------------------------------------------------------
   // Connection
   //--------------------------------------------------------------------------

   public void connect() throws FtpException
   {
      session.connect();
   }

   public void connectWithSecurity(boolean implicit) throws FtpException
   {
      // The implicit choice is stored on the session before the connection opens, since it decides
      // when the control channel is secured.
      session.setImplicit(implicit);
      session.connect();
   }

   /** Logs in again on the open connection (the connection logs in itself). */
   public void login() throws FtpException
   {
      // Sends USER, then PASS only after a 331 reply and ACCT only after a 332 reply; any negative
      // reply throws.
      session.channel().login(session.getUsername(), session.getPassword(),
            session.getAccount());
   }

   /** Logs out with the quit command and closes the connection. */
   public void logout() throws FtpException
   {
      session.disconnect();
   }

   public void disconnect()
   {
      session.disconnect();
   }

   public boolean isConnected()
   {
      return session.isConnected();
   }

   public boolean isFeatureSupported(String feature) throws FtpException
   {
      return session.isFeatureEnabled(feature);
   }

   public void interrupt()
   {
      // The flag is set before the session is asked to abort, so interrupted() already reports
      // true while the abort runs.
      interrupted = true;
      session.abortTransfer();
   }

   public boolean interrupted()
   {
      return interrupted;
   }

   public void reset()
   {
      // Clears both the interrupt flag and the session's transfer state, for reuse after
      // interrupt.
      interrupted = false;
      session.resetState();
   }

   //--------------------------------------------------------------------------
   // Folders
   //--------------------------------------------------------------------------

   public String getDir() throws FtpException
   {
      return session.getWorkingDir();
   }

   public void setDir(String dir) throws FtpException
   {
      session.execute("CWD " + dir);
      // The folder is read back from the server after CWD, so relative or ".." arguments are
      // stored and reported in their resolved form.
      String current = getDir();
      session.setRemoteDir(current);
      for (ClientListener l : clientListeners)
      {
         l.changedDir(current);
      }
   }

   public void setWorkingDirectory(String dir) throws FtpException
   {
      setDir(dir);
   }

   public void setDirUp() throws FtpException
   {
      session.execute("CDUP");
      // After CDUP the new working folder is passed to setDir, which sends a CWD to the same
      // place; that refresh updates the stored remote folder and tells the listeners.
      setDir(getDir());
   }

   public void makeDir(String dir) throws FtpException
   {
      session.execute("MKD " + dir);
      for (ClientListener l : clientListeners)
      {
         // getDir runs once per listener, so every listener costs one more round trip to the
         // server.
         l.createdDir(dir, getDir());
      }
   }

   /** Makes the folder and the missing folders above it. */
   public void makeDirRecursive(String dir) throws FtpException
   {
      // An absolute path starts the prefix empty so the first part becomes "/a"; a relative one
      // starts at null so it becomes "a". Example: "/a/b" sends MKD /a, then MKD /a/b, and empty
      // parts from doubled slashes are skipped.
      String made = dir.startsWith("/") ? "" : null;
      for (String part : dir.split("/"))
      {
         if (part.length() > 0)
         {
            made = made == null ? part : made + '/' + part;
            // sendCommand returns the reply without checking it, so a folder that already exists
            // does not stop the loop.
            session.channel().sendCommand("MKD " + made);
         }
      }
   }

   public void deleteFile(String name) throws FtpException
   {
      // Listeners get the name as given and the session's current remote folder.
      session.execute("DELE " + name);
      for (ClientListener l : clientListeners)
      {
         l.deleted(name, session.getRemoteDir(), false);
      }
   }

   public void deleteDir(String dir) throws FtpException
   {
      session.execute("RMD " + dir);
      for (ClientListener l : clientListeners)
      {
         l.deleted(dir, session.getRemoteDir(), true);
      }
   }

   /** Deletes a folder, with its content when recursive. */
   public void deleteDir(String dir, boolean recursive) throws FtpException
   {
      // Children are deleted depth first, so the folder is empty by the time its own RMD is sent.
      if (recursive)
      {
         // entries leaves out "." and "..", which would otherwise make the recursion revisit
         // folders without end.
         for (FileInfo info : entries(dir))
         {
            String path = RemoteSession.join(dir, info.getFilename());
            if (info.isDirectory())
            {
               deleteDir(path, true);
            }
            else
            {
               deleteFile(path);
            }
         }
      }
      // Runs in both cases; a non-recursive call on a non-empty folder leaves it to the server's
      // reply, which throws if negative.
      deleteDir(dir);
   }

   public void mdelete(String pattern) throws FtpException
   {
      // Only plain files of the current remote folder that match are deleted; the first failure
      // stops the rest.
      for (String name : matching(pattern))
      {
         deleteFile(name);
      }
   }

   public void renameFile(String from, String to) throws FtpException
   {
      // execute throws on a negative reply, so RNTO is sent only after the server accepts RNFR.
      session.execute("RNFR " + from);
      session.execute("RNTO " + to);
      for (ClientListener l : clientListeners)
      {
         l.renamed(from, to, session.getRemoteDir());
      }
   }

   public void changeFileAttributes(String file, String modes) throws FtpException
   {
      // The mode text goes to the server as given, e.g. "755" before the file name.
      session.execute("SITE CHMOD " + modes + " " + file);
   }

   //--------------------------------------------------------------------------
   // Listings
   //--------------------------------------------------------------------------

   public Enumeration getDirListing() throws FtpException
   {
      return getDirListing(null);
   }

   public Enumeration getDirListing(String dir) throws FtpException
   {
      // Uses the session's chosen listing command together with its parser.
      return session.list(session.getDirListCommand(), dir, session.getListingParser());
   }

   public Enumeration getFallbackListing(String options) throws FtpException
   {
      // Always sends LIST, whatever command the session is set to use, with the options text in
      // place of a folder.
      return session.list("LIST", options, session.getListingParser());
   }

   public Enumeration getMlsdListing(String dir) throws FtpException
   {
      return getMlsdListing(dir, "");
   }

   public Enumeration getMlsdListing(String base, String dir) throws FtpException
   {
      // base and dir are joined by plain concatenation, so any separator between them must already
      // be in one of them; MLSD output goes to a new ListingParser rather than the session's.
      return session.list("MLSD", base + dir, new ListingParser());
   }

   public String getDirListingAsString() throws FtpException
   {
      return getDirListingAsString(null);
   }

   public String getDirListingAsString(String dir) throws FtpException
   {
      // The raw listing lines joined with newlines, with no trailing newline.
      return String.join("\n", session.listLines(session.getDirListCommand(), dir));
   }

   public Enumeration getNameListing() throws FtpException
   {
      return getNameListing(null);
   }

   public Enumeration getNameListing(String dir) throws FtpException
   {
      // NLST lines come back unparsed, one name per element.
      return session.listLines("NLST", dir).elements();
   }

   public HeaderReader getHeaderReader()
   {
      return session.getListingParser();
   }

   public void setHeaderReader(HeaderReader reader)
   {
      session.setListingParser(reader);
   }

   private List<FileInfo> entries(String dir) throws FtpException
   {
      // The listing is collected in full before anything is acted on, so callers that delete or
      // recurse do not change a listing while reading it.
      List<FileInfo> list = new ArrayList<FileInfo>();
      for (Enumeration e = getDirListing(dir); e.hasMoreElements();)
      {
         FileInfo info = (FileInfo)e.nextElement();
         String name = info.getFilename();
         // "." and ".." are dropped so the recursive walks here never step back into the same or a
         // parent folder.
         if (!name.equals(".") && !name.equals(".."))
         {
            list.add(info);
         }
      }
      return list;
   }

   /** The names in the current folder that match a wildcard pattern. */
   private List<String> matching(String pattern) throws FtpException
   {
      // The pattern is converted once and then tested against every name.
      String regex = regex(pattern);
      List<String> names = new ArrayList<String>();
      for (FileInfo info : entries(null))
      {
         // Folders are left out, and String.matches needs the whole name to fit the pattern.
         if (!info.isDirectory() && info.getFilename().matches(regex))
         {
            names.add(info.getFilename());
         }
      }
      return names;
   }

   /** A wildcard pattern (* and ?) as a regular expression. */
   private String regex(String pattern)
   {
      // The pattern is quoted between \Q and \E so every other character is literal; a literal \E
      // in it is closed and re-quoted, ? becomes any one character and * any run of characters.
      // Example: "a*.txt" gives \Qa\E.*\Q.txt\E, with (?i) in front when ignoreCase is set.
      return (ignoreCase ? "(?i)" : "") + "\\Q" + pattern.replace("\\E", "\\E\\\\E\\Q")
            .replace("?", "\\E.\\Q").replace("*", "\\E.*\\Q") + "\\E";
   }

   /** The paths of all the files below a remote folder. */
   public Vector getRemoteFileList(String dir) throws FtpException
   {
      Vector<String> files = new Vector<String>();
      // Depth -1 walks the whole tree; no folder list is wanted here.
      collect(dir, -1, files, null);
      return files;
   }

   /**
    * Depth limits recursion only when it reaches exactly 0, and counting down from -1 never does,
    * so -1 means no limit. Depth 0 takes just the top files, and depth 1 adds the files one folder
    * down.
    */
   private void collect(String dir, int depth, List<String> files, List<String> dirs)
         throws FtpException
   {
      for (FileInfo info : entries(dir))
      {
         String path = RemoteSession.join(dir, info.getFilename());
         if (!info.isDirectory())
         {
            // Files at every visited level are taken, whatever the depth.
            files.add(path);
         }
         else if (depth != 0)
         {
            if (dirs != null)
            {
               // Each folder is recorded before its content, so creating folders in list order
               // always makes parents first.
               dirs.add(path);
            }
            collect(path, depth - 1, files, dirs);
         }
      }
   }

   public int getRecursiveDirectoryFileCount(String dir)
   {
      try
      {
         return getRemoteFileList(dir).size();
      }
      catch(FtpException ex)
      {
         // -1 marks a failed listing, which keeps it apart from an empty folder, which gives 0.
         return -1;
      }
   }

   public long getRecursiveDirectorySize(String dir)
   {
      try
      {
         long size = 0;
         for (Object path : getRemoteFileList(dir))
         {
            // One size request per file, and any failure makes the whole result -1.
            size += getFilesize((String)path);
         }
         return size;
      }
      catch(FtpException ex)
      {
         return -1;
      }
   }

   public long getFilesize(String name) throws FtpException
   {
      return session.size(name);
   }

   public Date getFileTimestamp(String name) throws FtpException
   {
      // The session's value is taken as milliseconds since the epoch.
      return new Date(session.getModificationTime(name));
   }

   public void setFileTimestamp(String name, Date date) throws FtpException
   {
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      // MFMT expects yyyyMMddHHmmss in GMT, so the formatter's zone is fixed whatever the default
      // zone; e.g. a Date of 0 formats as 19700101000000.
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      session.execute("MFMT " + format.format(date) + " " + name);
   }

   public void setFileModificationTime(String name, Date date) throws FtpException
   {
      setFileTimestamp(name, date);
   }

   //--------------------------------------------------------------------------
   // Local folder
   //--------------------------------------------------------------------------

   public File getLocalDir()
   {
      return session.getLocalDir();
   }

   public void setLocalDir(File dir)
   {
      session.setLocalDir(dir);
   }

   public Enumeration getLocalDirListing()
   {
      // File.list gives null when the local folder is missing or cannot be read; that case yields
      // an empty enumeration.
      String[] names = session.getLocalDir().list();
      return new Vector<String>(names == null ? new ArrayList<String>()
            : java.util.Arrays.asList(names)).elements();
   }

   public File makeLocalDir(String name)
   {
      File dir = new File(session.getLocalDir(), name);
      // mkdirs also makes any missing parent folders.
      dir.mkdirs();
      return dir;
   }

   private File local(String name)
   {
      File file = new File(name);
      // Absolute names are used as they are; relative ones resolve against the session's local
      // folder.
      return file.isAbsolute() ? file : new File(session.getLocalDir(), name);
   }

   //--------------------------------------------------------------------------
   // Downloads
   //--------------------------------------------------------------------------

   public void download(OutputStream out, String remote) throws FtpException
   {
      session.retrieve(remote, out, 0);
   }

   public File download(String remote) throws FtpException
   {
      // The local file takes the last element of the remote path, e.g. "/pub/a.txt" is saved as
      // a.txt.
      return download(remote, new File(remote).getName());
   }

   public File download(String remote, String localName) throws FtpException
   {
      return get(remote, local(localName), 0);
   }

   public void resumeDownload(String remote, long offset) throws FtpException
   {
      resumeDownload(remote, new File(remote).getName(), offset);
   }

   public void resumeDownload(String remote, String localName, long offset) throws FtpException
   {
      get(remote, local(localName), offset);
   }

   private File get(String remote, File file, long offset) throws FtpException
   {
      // Resets the session before every transfer, so an earlier transfer's state does not carry
      // over.
      session.resetState();
      if (offset == 0)
      {
         // A fresh download goes through the session's handler with the local path.
         session.getSocketFactory().transferIfAllowed(session.channel(), "RETR",
               file.getPath(), remote);
      }
      else
      {
         // A resume opens the local file for appending and retrieves from the offset, so the
         // file's length should equal the offset.
         try (OutputStream out = new FileOutputStream(file, true))
         {
            session.retrieve(remote, out, offset);
         }
         catch(IOException ioe)
         {
            throw new FtpException(ioe.getMessage(), ioe);
         }
      }
      if (preserveDownloadTimestamp)
      {
         // The local file gets the remote modification time, which costs one more request.
         file.setLastModified(session.getModificationTime(remote));
      }
      for (ClientListener l : clientListeners)
      {
         // Listeners get the local name, path and length after the transfer, with the session's
         // remote folder.
         l.downloaded(file.getName(), session.getRemoteDir(), file.getPath(), file.length());
      }
      return file;
   }

   public void mdownload(String pattern) throws FtpException
   {
      // Matching runs once on the current remote folder; each match is saved under the same name
      // in the local folder.
      mdownload(new Vector<String>(matching(pattern)).elements());
   }

   public void mdownload(Enumeration names) throws FtpException
   {
      while (names.hasMoreElements())
      {
         // The first failed download stops the rest.
         download((String)names.nextElement());
      }
   }

   public void downloadDir(String dir) throws FtpException
   {
      downloadDir(dir, -1, false, 0);
   }

   public void downloadDir(String dir, int depth, boolean resume) throws FtpException
   {
      downloadDir(dir, depth, resume, 0);
   }

   /**
    * Downloads a remote folder into the local folder, to the depth (-1 for
    * all); with several connections and no resume the files go through worker
    * threads.
    */
   public void downloadDir(String dir, int depth, boolean resume, int options) throws FtpException
   {
      // A relative folder is resolved against the working folder, so every path from collect
      // starts with base and one separator; the substrings below rely on that.
      String base = dir.startsWith("/") ? dir : RemoteSession.join(getDir(), dir);
      String name = new File(base).getName();
      // The local root is named after the last remote element and made inside the local folder.
      File root = makeLocalDir(name);
      List<String> files = new ArrayList<String>();
      List<String> dirs = new ArrayList<String>();
      collect(base, depth, files, dirs);
      for (String d : dirs)
      {
         // Each remote subfolder is recreated under root from its path relative to base, e.g. base
         // /pub and /pub/x/y give root/x/y.
         new File(root, d.substring(base.length() + 1)).mkdirs();
      }
      // Worker threads are used only without resume; resumed folder downloads always run on this
      // thread.
      if (multiConnection && !resume)
      {
         String current = session.getRemoteDir();
         // The remote folder is set to base only while the workers are built and is restored
         // before any of them starts.
         session.setRemoteDir(base);
         List<MultiFileTransferThread> workers = new ArrayList<MultiFileTransferThread>();
         // With two workers, the files alternate between them.
         for (Vector<String> part : split(files))
         {
            MultiFileTransferThread t = new MultiFileTransferThread(session, session,
                  part, false, base, root);
            // Names take the form base#0, base#1, which abortDownloadThread compares exactly.
            t.setName(base + '#' + workers.size());
            workers.add(t);
         }
         session.setRemoteDir(current);
         // Blocks until every worker has ended.
         run(workers, downloadThreads);
         return;
      }
      for (String path : files)
      {
         File file = new File(root, path.substring(base.length() + 1));
         // With resume, a shorter local file continues from its length, a missing one is fetched
         // whole and one at least as long as the remote is skipped; without resume every file is
         // fetched whole. Example: 400 local bytes of a 1000-byte file resume at 400.
         if (resume && file.exists() && file.length() < getFilesize(path))
         {
            get(path, file, file.length());
         }
         else if (!resume || !file.exists())
         {
            get(path, file, 0);
         }
      }
   }

   //--------------------------------------------------------------------------
   // Uploads
   //--------------------------------------------------------------------------

   public void upload(byte[] data, String remote) throws FtpException
   {
      upload(data, remote, false);
   }

   public void upload(byte[] data, String remote, boolean append) throws FtpException
   {
      session.resetState();
      // append picks APPE, otherwise STOR, always from offset 0.
      session.store(new ByteArrayInputStream(data), append ? "APPE" : "STOR", remote, 0);
   }

   public void upload(File file) throws FtpException
   {
      upload(file, file.getName(), false);
   }

   public void upload(File file, boolean append) throws FtpException
   {
      upload(file, file.getName(), append);
   }

   public void upload(String dir, File file) throws FtpException
   {
      // The remote path is dir joined with the local file's name.
      upload(file, RemoteSession.join(dir, file.getName()), false);
   }

   public void upload(File file, String remote) throws FtpException
   {
      upload(file, remote, false);
   }

   public void upload(File file, String remote, boolean append) throws FtpException
   {
      // append picks APPE, otherwise STOR, starting from offset 0.
      put(file, append ? "APPE" : "STOR", remote, 0);
   }

   public void upload(String localName) throws FtpException
   {
      upload(local(localName));
   }

   public void upload(String localName, boolean append) throws FtpException
   {
      upload(local(localName), append);
   }

   public void upload(String localName, String remote) throws FtpException
   {
      upload(local(localName), remote, false);
   }

   public void upload(String localName, String remote, boolean append) throws FtpException
   {
      upload(local(localName), remote, append);
   }

   public void resumeUpload(File file, long offset) throws FtpException
   {
      resumeUpload(file, file.getName(), offset);
   }

   public void resumeUpload(String localName, long offset) throws FtpException
   {
      resumeUpload(local(localName), offset);
   }

   public void resumeUpload(File file, String remote, long offset) throws FtpException
   {
      // A resume is always STOR with an offset; with offset 0 it is a plain upload.
      put(file, "STOR", remote, offset);
   }

   /** Uploads the file, then checks that the server holds all of it. */
   public void uploadAs(File file, String remote) throws FtpException
   {
      upload(file, remote);
      // A false check throws with the remote name as message, after the upload has already run.
      if (!session.verifyFile(file, remote))
      {
         throw new FtpException(remote);
      }
   }

   private void put(File file, String command, String remote, long offset) throws FtpException
   {
      session.resetState();
      // Only a fresh STOR goes through the handler by local path; APPE or a non-zero offset opens
      // the file here.
      if (offset == 0 && command.equals("STOR"))
      {
         session.getSocketFactory().transferIfAllowed(session.channel(), command,
               file.getPath(), remote);
      }
      else
      {
         try (InputStream in = new FileInputStream(file))
         {
            // The stream starts at the offset, so the server gets only the part it lacks, e.g.
            // from byte 1000 for offset 1000.
            in.skip(offset);
            session.store(in, command, remote, offset);
         }
         catch(IOException ioe)
         {
            throw new FtpException(ioe.getMessage(), ioe);
         }
      }
      if (preserveUploadTimestamp)
      {
         // Sets the remote time with MFMT from the local file's time.
         setFileTimestamp(remote, new Date(file.lastModified()));
      }
      for (ClientListener l : clientListeners)
      {
         // Listeners get the local name, path and length, with the session's current remote
         // folder.
         l.uploaded(file.getName(), session.getRemoteDir(), file.getPath(), file.length());
      }
   }

   public String uploadUnique(String localName) throws FtpException
   {
      return uploadUnique(local(localName));
   }

   public String uploadUnique(File file) throws FtpException
   {
      try (InputStream in = new FileInputStream(file))
      {
         // The local stream is closed after the transfer, whether it succeeded or not.
         return uploadUnique(in, file.getName());
      }
      catch(IOException ioe)
      {
         throw new FtpException(ioe.getMessage(), ioe);
      }
   }

   /** Stores the stream under a name the server makes unique, which is returned. */
   public String uploadUnique(InputStream in, String remote) throws FtpException
   {
      session.resetState();
      // STOU is sent without a name; the server chooses one and states it in its reply.
      session.store(in, "STOU", null, 0);
      String text = session.channel().getReply().text;
      int colon = text.lastIndexOf(':');
      // The name is taken after the last colon of the last reply read, or else after the
      // three-digit code and its separator; e.g. "226 Transfer complete: file.1" gives file.1.
      return colon >= 0 ? text.substring(colon + 1).trim() : text.substring(4).trim();
   }

   public void mupload(String pattern) throws FtpException
   {
      // Local names follow the same wildcard rules as remote ones.
      String regex = regex(pattern);
      Vector<String> names = new Vector<String>();
      for (Enumeration e = getLocalDirListing(); e.hasMoreElements();)
      {
         String name = (String)e.nextElement();
         // Only plain files are kept, and local resolves each name against the local folder.
         if (name.matches(regex) && local(name).isFile())
         {
            names.add(name);
         }
      }
      mupload(names.elements());
   }

   public void mupload(Enumeration names) throws FtpException
   {
      while (names.hasMoreElements())
      {
         // Each name goes through local(), so relative names resolve against the local folder; the
         // first failure stops the rest.
         upload((String)names.nextElement());
      }
   }

   public void uploadDir(File dir) throws FtpException
   {
      // The remote folder takes the local folder's name, with no depth limit and no resume.
      uploadDir(dir, -1, false, dir.getName(), 0);
   }

   public void uploadDir(File dir, String remote) throws FtpException
   {
      uploadDir(dir, -1, false, remote, 0);
   }

   public void uploadDir(File dir, int depth, boolean resume, String remote) throws FtpException
   {
      uploadDir(dir, depth, resume, remote, 0);
   }

   /**
    * Uploads a local folder into the remote folder, to the depth (-1 for all);
    * with several connections and no resume the files go through worker threads.
    */
   public void uploadDir(File dir, int depth, boolean resume, String remote, int options)
         throws FtpException
   {
      // A relative remote folder is resolved against the working folder.
      String base = remote.startsWith("/") ? remote : RemoteSession.join(getDir(), remote);
      Vector<String> files = new Vector<String>();
      // The root and its missing parents are made first; walk then makes each subfolder as it
      // reaches it, so all folders exist before any file is sent.
      makeDirRecursive(base);
      walk(dir, base, depth, files);
      // Worker threads are used only without resume; resumed folder uploads always run on this
      // thread.
      if (multiConnection && !resume)
      {
         String current = session.getRemoteDir();
         // The remote folder is set to base only while the workers are built and is restored
         // before any of them starts.
         session.setRemoteDir(base);
         List<SingleFileTransferThread> workers = new ArrayList<SingleFileTransferThread>();
         for (Vector<String> part : split(files))
         {
            SingleFileTransferThread t = new SingleFileTransferThread(session, session,
                  null, part, base, dir, false);
            // Names take the form base#0, base#1, which abortUploadThread compares exactly.
            t.setName(base + '#' + workers.size());
            workers.add(t);
         }
         session.setRemoteDir(current);
         run(workers, uploadThreads);
         return;
      }
      for (String path : files)
      {
         File file = new File(path);
         // Each target is base plus the file's path relative to the local root, with local
         // separators turned to '/', e.g. root d and d/x/a.txt give base/x/a.txt.
         String target = RemoteSession.join(base, relative(dir, file));
         // With resume a file is sent only when SIZE on its target fails; any positive reply
         // counts as present, whatever the size.
         if (!resume || !exists(target))
         {
            upload(file, target);
         }
      }
   }

   private void walk(File dir, String remote, int depth, List<String> files) throws FtpException
   {
      // listFiles gives null for a missing or unreadable folder, which is walked as empty.
      File[] children = dir.listFiles();
      for (File child : children == null ? new File[0] : children)
      {
         if (child.isFile())
         {
            files.add(child.getPath());
         }
         else if (depth != 0)
         {
            String sub = RemoteSession.join(remote, child.getName());
            // MKD goes through sendCommand, so a folder that already exists does not stop the
            // walk.
            session.channel().sendCommand("MKD " + sub);
            walk(child, sub, depth - 1, files);
         }
      }
   }

   private static String relative(File root, File file)
   {
      return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
   }

   private boolean exists(String remote) throws FtpException
   {
      // A file counts as present only on a positive SIZE reply; a server that refuses SIZE makes
      // every file look absent.
      return session.channel().sendCommand("SIZE " + remote).isPositive();
   }

   //--------------------------------------------------------------------------
   // Worker threads
   //--------------------------------------------------------------------------

   private List<Vector<String>> split(List<String> files)
   {
      // Files are dealt round-robin: file i goes to list i % WORKERS, and lists are created only
      // as files arrive, so no files give no workers. Example: five files give [0, 2, 4] and [1,
      // 3].
      List<Vector<String>> parts = new ArrayList<Vector<String>>();
      for (int i = 0; i < files.size(); i++)
      {
         if (parts.size() < WORKERS)
         {
            parts.add(new Vector<String>());
         }
         parts.get(i % WORKERS).add(files.get(i));
      }
      return parts;
   }

   private <T extends Thread> void run(List<T> workers, List<T> registry) throws FtpException
   {
      // Workers are registered before they start so the abort methods can reach them, and removed
      // in finally even when waiting fails.
      registry.addAll(workers);
      try
      {
         for (Thread t : workers)
         {
            t.start();
         }
         for (Thread t : workers)
         {
            // Waits in start order; if this thread is interrupted, the exception is rethrown while
            // the workers not yet joined keep running.
            t.join();
         }
      }
      catch(InterruptedException ie)
      {
         throw new FtpException(ie.getMessage(), ie);
      }
      finally
      {
         registry.removeAll(workers);
      }
   }

   public void abortDownloadThread(String name)
   {
      // Cancels every registered download worker whose name matches exactly, since names need not
      // be unique.
      for (MultiFileTransferThread t : downloadThreads)
      {
         if (t.getName().equals(name))
         {
            t.cancel();
         }
      }
   }

   public void abortDownloadThreads()
   {
      for (MultiFileTransferThread t : downloadThreads)
      {
         t.cancel();
      }
   }

   public void abortUploadThread(String name)
   {
      // Cancels every registered upload worker whose name matches exactly.
      for (SingleFileTransferThread t : uploadThreads)
      {
         if (t.getName().equals(name))
         {
            t.cancel();
         }
      }
   }

   public void abortUploadThreads()
   {
      for (SingleFileTransferThread t : uploadThreads)
      {
         t.cancel();
      }
   }

   //--------------------------------------------------------------------------
   // Streams
   //--------------------------------------------------------------------------

   public InputStream getInputStream(String remote, long offset) throws IOException
   {
      // Closing the returned stream closes the data socket and reads the final reply, so it must
      // be closed before the next command.
      final Socket socket = openData("RETR ", remote, offset);
      return new FilterInputStream(socket.getInputStream())
      {
         @Override
         public void close() throws IOException
         {
            closeData(socket);
         }
      };
   }

   public OutputStream getOutputStream(String remote, long offset, boolean append)
         throws IOException
   {
      final Socket socket = openData(append ? "APPE " : "STOR ", remote, offset);
      return new FilterOutputStream(socket.getOutputStream())
      {
         @Override
         public void write(byte[] b, int off, int len) throws IOException
         {
            // Writes the whole slice at once; FilterOutputStream would otherwise pass it on one
            // byte at a time.
            out.write(b, off, len);
         }

         @Override
         public void close() throws IOException
         {
            closeData(socket);
         }
      };
   }

   private Socket openData(String command, String remote, long offset) throws IOException
   {
      try
      {
         // The caller's command already ends with a space; FtpException is turned into IOException
         // to fit the stream API.
         return session.openData(command + remote, offset);
      }
      catch(FtpException ex)
      {
         throw new IOException(ex.getMessage(), ex);
      }
   }

   private void closeData(Socket socket) throws IOException
   {
      // The socket closes first so the server can end the transfer; completeTransfer then reads
      // the final reply if one is pending and throws if it is negative.
      socket.close();
      try
      {
         session.channel().completeTransfer();
      }
      catch(FtpException ex)
      {
         throw new IOException(ex.getMessage(), ex);
      }
   }

   //--------------------------------------------------------------------------
   // Checksums and paths
   //--------------------------------------------------------------------------

   public String encodePath(String path) throws FtpException
   {
      // Turns the local separator into '/', e.g. a\b becomes a/b where the separator is a
      // backslash; elsewhere the path is unchanged.
      return path.replace(File.separatorChar, '/');
   }

   /** The MD5 sum of a local file, in hexadecimal. */
   public String computeChecksum(File file) throws FtpException
   {
      try (InputStream in = new FileInputStream(file))
      {
         MessageDigest md = MessageDigest.getInstance("MD5");
         byte[] buffer = new byte[8192];
         for (int n; (n = in.read(buffer)) != -1;)
         {
            md.update(buffer, 0, n);
         }
         StringBuilder hex = new StringBuilder();
         for (byte b : md.digest())
         {
            // %02x keeps leading zeros and prints negative bytes as unsigned, so the 16-byte
            // digest always gives 32 lowercase hex characters.
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      }
      catch(Exception ex)
      {
         throw new FtpException(ex.getMessage(), ex);
      }
   }

   //--------------------------------------------------------------------------
   // Transfer modes
   //--------------------------------------------------------------------------

   public int getMode()
   {
      // 0 stands for automatic mode; otherwise the session's own mode value is returned.
      return session.isAutoMode() ? 0 : session.getTransferMode();
   }

   public void setAscii() throws FtpException
   {
      session.setAsciiMode();
   }

   public void setBinary() throws FtpException
   {
      session.setBinaryMode();
   }

   public void setAuto(boolean auto) throws FtpException
   {
      session.setAutoMode(auto);
   }

   //--------------------------------------------------------------------------
   // Keys and certificates
   //--------------------------------------------------------------------------

   public void setKeyStoreWithPassword(KeyStore keyStore, String password) throws FtpException
   {
      // The password is kept for later setKeyStore calls that do not pass one.
      keyPassword = password;
      session.setKeyStore(keyStore, password.toCharArray());
   }

   public void setKeyStore(KeyStore keyStore) throws FtpException
   {
      // Without a stored password an empty char array is used.
      session.setKeyStore(keyStore, keyPassword == null ? new char[0]
            : keyPassword.toCharArray());
   }

   public void setKeyStoreFile(String file, String password) throws FtpException
   {
      setKeyStoreWithPassword(load(file, password), password);
   }

   /** Uses the key in the key store file as the client certificate. */
   public void setClientCertificate(String file, String password, String alias)
         throws FtpException
   {
      // Loads the file and sets it as the session's key store under the same password.
      setKeyStoreFile(file, password);
   }

   public void setPrivateKey(String file, String password, String alias) throws FtpException
   {
      setClientCertificate(file, password, alias);
   }

   public void setTrustStore(String file, String password) throws FtpException
   {
      session.setTrustStore(load(file, password));
   }

   /** Reads a PKCS#12 or JKS key store file. */
   private static KeyStore load(String file, String password) throws FtpException
   {
      try
      {
         // The file is offered to a PKCS12 and a JKS source in that order, each with the same
         // password.
         return new KeyStoreResource(new FileSource(file), password,
               new FileKeyStoreSource("PKCS12", null, password),
               new FileKeyStoreSource("JKS", null, password)).read();
      }
      catch(IOException ex)
      {
         throw new FtpException(ex.getMessage(), ex);
      }
   }

   //--------------------------------------------------------------------------
   // Security settings
   //--------------------------------------------------------------------------

   public void setSecureDataEnabled(boolean secure)
   {
      session.setDataSecure(secure);
   }

   public void setDataSecure(boolean secure)
   {
      session.setDataSecure(secure);
   }

   public boolean isDataSecure()
   {
      return session.isDataSecure();
   }

   /** Implicit TLS: the control connection is secured from the start. */
   public void setSslEnabled(boolean ssl)
   {
      // These three setters all change the same implicit-TLS flag.
      session.setImplicit(ssl);
   }

   public void setControlSecure(boolean secure)
   {
      session.setImplicit(secure);
   }

   public void setSecureAuth(boolean ssl)
   {
      session.setImplicit(ssl);
   }

   public boolean isSslEnabled()
   {
      return session.isImplicit();
   }

   public boolean isEncrypted()
   {
      return session.isEncrypted();
   }

   //--------------------------------------------------------------------------
   // Listeners
   //--------------------------------------------------------------------------

   public void addEventListener(ClientListener listener)
   {
      // Kept here for the folder and file events this class fires, and on the session for the
      // events it fires itself.
      clientListeners.add(listener);
      session.addListener(listener);
   }

   /** Makes the listener the only client listener. */
   public void setClientListener(ClientListener listener)
   {
      // Removes from the session every listener added through this class; progress listeners added
      // on their own stay.
      for (ClientListener l : clientListeners)
      {
         session.removeListener(l);
      }
      clientListeners.clear();
      addEventListener(listener);
   }

   public void addProgressListener(ProgressListener listener)
   {
      session.addListener(listener);
   }

   //--------------------------------------------------------------------------
   // Settings
   //--------------------------------------------------------------------------

   public void setPreserveFileUploadTimestamp(boolean preserve) { preserveUploadTimestamp = preserve; }
   public void setPreserveFileDownloadTimestamp(boolean preserve) { preserveDownloadTimestamp = preserve; }
   public void setTimeZone(TimeZone zone) { timeZone = zone; }
   public boolean getDebug() { return debug; }
   /**
    * Turning debug on hands the current stream to the session and off hands it null;
    * setDebugStream applies the flag again so a new stream takes effect at once.
    */
   public void setDebug(boolean debug) { this.debug = debug; session.setDebugStream(debug ? debugStream : null); }
   public PrintStream getDebugStream() { return debugStream; }
   public void setDebugStream(PrintStream stream) { debugStream = stream; setDebug(debug); }
   public String getHostname() { return session.getHostname(); }
   public void setHostname(String host) { session.setHostname(host); }
   public int getPort() { return session.getPort(); }
   public void setPort(int port) { session.setPort(port); }
   public String getUsername() { return session.getUsername(); }
   public void setUsername(String user) { session.setUsername(user); }
   public String getPassword() { return session.getPassword(); }
   public void setPassword(String password) { session.setPassword(password); }
   public void setAccount(String account) throws FtpException { session.setAccount(account); }
   public int getTimeout() { return session.getTimeout(); }
   public void setTimeout(int timeout) { session.setTimeout(timeout); }
   public boolean getPassive() { return session.isPassive(); }
   public void setPassive(boolean passive) { session.setPassive(passive); }
   public void setEpsvEnabled(boolean epsv) { session.setEpsv(epsv); }
   public boolean isStrictPassive() { return session.isEpsv(); }
   public String getWireEncoding() { return session.getEncoding(); }
   public void setWireEncoding(String encoding) { session.setEncoding(encoding); }
   public int getBlockTransferSize() { return session.getBufferSize(); }
   public void setBlockTransferSize(int size) { session.setBufferSize(size); }
   public boolean isMultiConnection() { return multiConnection; }
   public void setIgnoreCase(boolean ignore) { ignoreCase = ignore; }
   public void setMultiConnection(boolean multi) { multiConnection = multi; }
   public void setProxyHost(String host, int port) { session.setProxy(host, port); }
   public void setProxyAuthentication(String user, String password) { session.setProxyAuthentication(user, password); }
   public void setProxyType(String type) { session.setProxyType(type); }
   /**
    * Clears host, port, credentials and proxy type in one call.
    */
   public void clearProxySettings() { session.setProxy(null, 0); session.setProxyAuthentication(null, null); session.setProxyType(null); }

   //--------------------------------------------------------------------------
   // Data Members
   //--------------------------------------------------------------------------

   private static final int WORKERS = 2;
   /**
    * One session carries every operation, including the worker threads of folder transfers.
    */
   private final RemoteSession session;
   private final List<ClientListener> clientListeners = new ArrayList<ClientListener>();
   /**
    * Copy-on-write lists let the abort methods iterate while run adds or removes workers on
    * another thread.
    */
   private final List<MultiFileTransferThread> downloadThreads = new java.util.concurrent.CopyOnWriteArrayList<MultiFileTransferThread>();
   private final List<SingleFileTransferThread> uploadThreads = new java.util.concurrent.CopyOnWriteArrayList<SingleFileTransferThread>();
   private boolean preserveUploadTimestamp;
   private boolean preserveDownloadTimestamp;
   private TimeZone timeZone;
   private boolean debug;
   private PrintStream debugStream;
   private boolean multiConnection;
   private boolean ignoreCase;
   /**
    * volatile so a flag set by interrupt on one thread is seen by the thread doing the transfer.
    */
   private volatile boolean interrupted;
   private String keyPassword;
}
