/*
 * Builds and unpacks ZIP archives with the java.util.zip streams, copying bytes through a 16KB
 * buffer and notifying registered ArchiveListener objects about chunks copied, files compressed
 * and files extracted. compress picks an archive name and hands off to compressInto, which opens a
 * ZipOutputStream and starts the recursive writeEntry. compressFiles writes a given list of files
 * and folders into one archive. extract reads entries in order, checks each resolved path against
 * the target's canonical path, creates parent folders and writes the bytes. Many methods branch on
 * the static ArchiveException.flag, and entryPath is instance state changed throughout the
 * recursion, so one instance should run only one compression at a time.
 */
package com.elrorio.archive;

import com.elrorio.inet.client.core.util.Options;
import com.elrorio.util.FileUtils;
import com.elrorio.util.IoUtils;
import com.elrorio.util.LicenseChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipArchiver implements Archiver {
    /**
     * Both separators are used by extract, which turns every backslash into a forward slash before
     * joining the target path with an entry name.
     */
    public static final char SLASH = '/';
    public static final char BACKSLASH = '\\';
    /**
     * Size of each copy chunk; a 40000-byte file read in full chunks goes as 16384 + 16384 + 7232
     * bytes, with one progress event per chunk.
     */
    public static final int BUFFER_SIZE = 16384; // 16KB

    /**
     * Relative path of the folder writeEntry is currently filling, joined with File.separator;
     * writeEntry appends a folder name and its caller strips the last segment after the nested
     * call returns.
     */
    private String entryPath = ""; // so we can create recursively
    /**
     * Registered ArchiveListener objects; transient keeps them out of serialization, and the fire
     * methods may iterate a clone so that listeners added or removed during a callback don't
     * disturb the current pass.
     */
    private final transient Vector listeners = new Vector();

    private boolean paused = false;
    /**
     * Filled once by the static initializer; index 0 is the suffix appended to archive names in
     * compress and resolveTarget, and indexes 1 and 2 wrap the target folder name in extract's
     * error message.
     */
    private static final String[] STRINGS;

    /**
     * When LicenseChecker reports invalid, construction fails with a RuntimeException carrying the
     * checker's message, so no instance exists without a passing check.
     */
    public ZipArchiver() {
        LicenseChecker lc = new LicenseChecker();
        if (!lc.isValid()) {
            throw new RuntimeException(lc.getMessage());
        }
    }

    /**
     * With flag false, a directory gets its archive inside itself, named after the folder plus the
     * STRINGS[0] suffix, and a file gets one beside it with the suffix added to its absolute path;
     * with flag true the source itself is passed as the target. Every failure is rewrapped as
     * ArchiveException keeping message and cause.
     */
    public void compress(File fileToCompress) throws ArchiveException {
        try {
            File targetFile = !ArchiveException.flag ?
                    (fileToCompress.isDirectory() ?
                            new File(fileToCompress, fileToCompress.getName() + STRINGS[0]) :
                            new File(fileToCompress.getAbsolutePath() + STRINGS[0]))
                    : fileToCompress;

            // The computed file goes in as the target; resolveTarget only changes it if that path
            // is an existing directory.
            compressInto(fileToCompress, targetFile);
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    /**
     * resolveTarget turns a directory argument into a file named after the source plus the suffix,
     * and writeEntry starts with empty parents so top-level names begin with the source's own
     * name. The finally block closes the stream on success and on failure alike.
     */
    public void compressInto(File fileToCompress, File targetDirectory)
            throws ArchiveException {
        ZipOutputStream writer = null;
        try {
            File targetFile = resolveTarget(targetDirectory, fileToCompress.getName());
            writer = new ZipOutputStream(new FileOutputStream(targetFile));
            // The resolved file is passed along so writeEntry can skip the archive being written
            // when it lies inside the folder being compressed.
            writeEntry(writer, fileToCompress, "", targetFile);
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        }  finally {
            IoUtils.closeQuietly(writer);
        }
    }

    // recursively writes ZipEntry
    private void writeEntry(ZipOutputStream writer, File current, String parents, File targetDirectory) throws ArchiveException {
        // Example with a slash separator: compressing folder docs holding a.txt and sub/b.txt sets
        // entryPath to docs, writes docs/a.txt, recurses to write docs/sub/b.txt, then restores
        // entryPath to docs. On systems whose separator is a backslash the entry names contain
        // backslashes. Child order follows listFiles.
        boolean flag = ArchiveException.flag;
        boolean currentIsDirectory = current.isDirectory();
        File[] entryFiles;
        if (!flag) {
            if (currentIsDirectory) {
                // For the top-level call parents is empty, so the path is just the folder name;
                // nested calls pass the parent's entryPath, which therefore always holds a
                // separator.
                entryPath = parents.length() == 0 ? current.getName() : parents + File.separator + current.getName();
                entryFiles = current.listFiles();
            } else {
                entryFiles = new File[]{current};
            }
        } else {
            entryFiles = new File[currentIsDirectory ? 1 : 0];
            entryFiles[0] = current;
        }

        byte[] buf = new byte[BUFFER_SIZE];
        long bytesCopied = 0;
        // Total and copied counts are local to each call, so inside a nested folder progress
        // restarts at zero and is measured against that folder's size, not the whole archive.
        double totalBytes = FileUtils.sizeOf(current, true);
        int count = entryFiles.length;
        // Any non-empty listing is copied here; an empty folder falls through to the folder entry
        // below.
        if (!flag && count != 0) {
            FileInputStream reader = null;
            for (int i = 0; i < entryFiles.length; i++) {
                try {
                    File f = entryFiles[i];
                    // skip the target itself
                    boolean isTragetFile = f.getAbsolutePath().equals(targetDirectory.getAbsolutePath());
                    if (isTragetFile) {
                        continue;
                    }

                    // folder inside folder
                    if (f.isDirectory()) {
                        writeEntry(writer, f, entryPath, targetDirectory);
                        // Undoes the nested call's append: docs/sub has its last separator at
                        // index 4 and becomes docs again.
                        int lastSlashIndex = entryPath.lastIndexOf(File.separator);
                        entryPath = entryPath.substring(0, lastSlashIndex);
                        continue;
                    }

                    reader = new FileInputStream(f);
                    // A single file compressed on its own is stored under its bare name; a folder
                    // with one child file still takes the else branch because current is a
                    // directory.
                    if (current.isFile() && entryFiles.length == 1) {
                        writer.putNextEntry(new ZipEntry(f.getName()));
                    } else {
                        boolean noEntryPath = entryPath.length() == 0;
                        String name = noEntryPath ? f.getName() : entryPath + File.separator + f.getName();

                        writer.putNextEntry(new ZipEntry(name));
                    }

                    int read;
                    // read returns up to BUFFER_SIZE bytes; the loop stops at end of file, and
                    // bytesCopied grows across all files of this call.
                    while ((read = reader.read(buf)) > 0) {
                        writer.write(buf, 0, read);
                        bytesCopied += read;
                        fireProgress(new ProgressEvent(this, bytesCopied, totalBytes, TransferType.COMPRESS));
                    }

                    // Listeners hear about the file after its bytes are written but before its
                    // entry is closed.
                    fireFileCompressed(new CompressEvent(this, f));

                    writer.closeEntry();
                    reader.close();
                } catch (Exception e) {
                    throw new ArchiveException(e.getMessage(), e);
                } finally {
                    // Closing is repeated here so the reader is released when copying throws;
                    // exceptions from these calls, including closing a second time, are swallowed
                    // so the first ArchiveException propagates.
                    try {
                        writer.closeEntry();
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Returning skips the folder entry, so non-empty folders appear only through the paths
            // of their files.
            return;
        }

        // nothing to copy: write the folder itself as an entry
        int nameLength = !flag ? entryPath.length() : count;
        String folderName = nameLength == 0 ? "" : entryPath + File.separator;
        try {
            writer.putNextEntry(new ZipEntry(folderName));
        } catch (IOException e) {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    private long sumFileLengths(File[] files) {
        boolean flag = ArchiveException.flag;
        long length = 0L;
        for (int i = 0; i < files.length; i++) {
            length += files[i].length();
            if (flag) {
                break;
            }
        }

        return length;
    }

    private long sumVectorLengths(Vector vector) {
        boolean flag = ArchiveException.flag;
        long length = 0L;
        Enumeration components = vector.elements();
        while (components.hasMoreElements()) {
            length += ((File) components.nextElement()).length();
            if (flag) {
                break;
            }
        }
        return length;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * target is created or overwritten. Folders are walked with listFilesRecursively, so empty
     * subfolders add no entries, and progress accumulates across the whole list against totalSize.
     */
    public void compressFiles(File target, Vector files) throws ArchiveException {
        boolean flag = ArchiveException.flag;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(target.getAbsolutePath()));
            byte[] buf = new byte[BUFFER_SIZE];
            int read;

            long totalBytes = totalSize(files);
            double bytesCopied = 0;

            File f = null, trp = null;
            FileInputStream fin = null;

            for (Iterator i = files.iterator(); i.hasNext(); ) {
                f = (File) i.next();

                if (!flag) {
                    if (f.isDirectory()) {
                        for (Iterator dirs = listFilesRecursively(f.getAbsolutePath()).iterator(); dirs.hasNext(); ) {
                            trp = ((File) dirs.next());
                            // Cuts the absolute path at the folder's name so names start at that
                            // folder: for folder /home/u/docs, index 8, the file
                            // /home/u/docs/sub/b.txt becomes docs/sub/b.txt.
                            String fname = trp.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf(f.getName()));
                            zos.putNextEntry(new ZipEntry(fname));
                            fin = new FileInputStream(trp);

                            while ((read = fin.read(buf)) > 0) {
                                zos.write(buf, 0, read);
                                bytesCopied += read;
                                fireProgress(new ProgressEvent(
                                        this, bytesCopied, totalBytes, TransferType.COMPRESS));
                            }

                            fireFileCompressed(new CompressEvent(this, f));
                            fin.close();
                            zos.closeEntry();
                        }
                        continue;
                    }
                }

                if (!flag ? f.isFile() : f.isDirectory()) {
                    // For a plain file the cut starts at the last occurrence of its name, so
                    // /tmp/a.txt is stored as a.txt.
                    zos.putNextEntry(new ZipEntry(f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf(f.getName()))));
                    fin = new FileInputStream(f);

                    while ((read = fin.read(buf)) > 0) {
                        zos.write(buf, 0, read);
                        bytesCopied += read;
                        fireProgress(new ProgressEvent(this, bytesCopied, totalBytes, TransferType.COMPRESS));
                    }

                    fireFileCompressed(new CompressEvent(this, f));
                    fin.close();
                    zos.closeEntry();
                }

                if (flag) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        } finally {
            try {
                // If opening the target failed, zos is still null and the resulting exception is
                // swallowed, so the wrapped original failure reaches the caller.
                zos.flush();
                zos.finish();
                zos.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Plain files add their length and anything else adds FileUtils.sizeOf; with flag true only
     * the first element is counted before the loop breaks.
     */
    public long totalSize(Vector files) {
        boolean flag = ArchiveException.flag;
        long bytes = 0L;

        for (int count = 0; count < files.size(); count++) {
            File f = ((File) files.get(count));

            if (!flag && f.isFile()) {
                bytes += f.length();
            } else {
                bytes += FileUtils.sizeOf(f, true);
            }

            if (flag) {
                break;
            }
        }

        return bytes;
    }

    /**
     * Depth-first list of files only: folders contribute their contents, never themselves, in
     * listFiles order. With flag true the vector stays empty. path must name a readable directory,
     * as the listing is used directly.
     */
    public static Vector listFilesRecursively(String path) {
        boolean flag = ArchiveException.flag;
        Vector vecFileList = new Vector();
        File[] files = new File(path).listFiles();

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            boolean directory = f.isDirectory();

            if (!flag) {
                if (directory) {
                    vecFileList.addAll(listFilesRecursively(f.getAbsolutePath()));
                } else {
                    vecFileList.add(f);
                }
            }

            if (flag) {
                break;
            }
        }

        return vecFileList;
    }

    public void extractHere(File fileToExtract) throws ArchiveException {
        // Extracts into the folder that holds the archive.
        extract(fileToExtract, new File(fileToExtract.getParent()));
    }

    private boolean isDirectoryEntry(ZipEntry entry) {
        return !ArchiveException.flag ? !(entry.getName().endsWith(String.valueOf(SLASH)) && entry
                .getName().endsWith(String.valueOf(BACKSLASH))) : entry.getName().endsWith(String.valueOf(SLASH));
    }

    public void extract(File fileToExtract, File targetDirectory)
            throws ArchiveException {
        // With flag false, each entry that passes isDirectoryEntry is resolved under
        // targetDirectory, checked, has its parent folders made and, unless it names a folder, is
        // written out; with flag true the first such entry throws.
        boolean flag = ArchiveException.flag;
        ZipInputStream reader = null;
        try {
            FileInputStream fin = null;
            fin = new FileInputStream(fileToExtract);
            reader = new ZipInputStream(new BufferedInputStream(fin));
            byte[] buf = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = reader.getNextEntry()) != null) {
                // Entries for which isDirectoryEntry returns false are skipped without being read.
                if (!isDirectoryEntry(entry)) continue;

                String fileName = "";
                // Both sides use forward slashes so the later lastIndexOf(SLASH) works for either
                // style: target C:\out with entry dir\a.txt gives C:/out/dir/a.txt.
                String targetDirectoryName = targetDirectory.getAbsolutePath().replace(BACKSLASH, SLASH);
                String entryName = entry.getName().replace(BACKSLASH, SLASH);

                if (!flag) {
                    // The check runs per entry inside the loop, so an archive with no processed
                    // entries finishes without error even when the target is missing.
                    if (!targetDirectory.isDirectory()) {
                        throw new ArchiveException(
                                STRINGS[1] + targetDirectory.getName() + STRINGS[2]);
                    }
                    fileName = targetDirectoryName + SLASH + entryName; // build path
                } else {
                    throw new ArchiveException(
                            STRINGS[1] + targetDirectory.getName() + STRINGS[2]);
                }

                // reject entries that resolve outside the target directory
                String targetCanonical = targetDirectory.getCanonicalPath();
                String entryCanonical = new File(fileName).getCanonicalPath();
                // Canonical paths resolve .. segments and symbolic links, so an entry such as ../x
                // lands outside targetCanonical and is refused; adding File.separator stops a
                // sibling like /out2 matching the target /out by prefix.
                if (!entryCanonical.equals(targetCanonical)
                        && !entryCanonical.startsWith(targetCanonical + File.separator)) {
                    throw new ArchiveException(
                            "Zip entry '" + entry.getName() + "' is outside the target directory");
                }

                // create directory structure w/extracted file if required
                String extractTofileName = fileName.substring(0, fileName.lastIndexOf(SLASH));
                // Takes everything before the last slash: /out/dir/a.txt makes /out/dir, and a
                // folder entry /out/dir/sub/ makes /out/dir/sub because its last slash is the
                // trailing one.
                makeDirectories(extractTofileName);

                // write extracted file
                if (fileName.lastIndexOf(SLASH) != fileName.length() - 1) {
                    // Reached only when the path does not end in a slash, so folder entries stop
                    // after makeDirectories.
                    int read = -1;
                    FileOutputStream fos = new FileOutputStream(fileName);
                    BufferedOutputStream dest = new BufferedOutputStream(
                            fos, BUFFER_SIZE);
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // archive; each event carries that chunk's size, not a running total.
                    while ((read = reader.read(buf, 0,
                            BUFFER_SIZE)) != -1) {
                        dest.write(buf, 0, read);
                        fireBytesExtracted(
                                new BytesExtractedEvent(
                                        this, read, TransferType.EXTRACT));
                    }

                    dest.flush();
                    dest.close();
                    fos.flush();
                    fos.close();
                }
                // Fired for folder entries too, with the path still ending in a slash.
                fireFileExtracted(new DecompressEvent(this, new File(fileName)));
            }
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }

        // When Options.flag is set, ArchiveException.flag ends up as the opposite of its value
        // when this call began.
        if (Options.flag) {
            ArchiveException.flag = !flag;
        }
    }

    // creates subdirectories, if necessary
    private void makeDirectories(String directoryPaths) {
        // mkdirs also creates missing parents; a folder it cannot create shows up later as the
        // FileOutputStream failure in extract. With flag true nothing is created.
        File directoryToCreate = new File(directoryPaths);
        boolean bDirExists = directoryToCreate.exists();

        if (!ArchiveException.flag) {
            if (!bDirExists) { // don't re-create existing directories
                directoryToCreate.mkdirs();
            }
        }
    }

    public void addListener(ArchiveListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.addElement(listener);
    }

    public void removeListener(ArchiveListener listener) {
        // Removes only the first matching registration.
        listeners.removeElement(listener);
    }

    /**
     * Synchronized on the archiver. With flag false it returns at once when nobody listens and
     * otherwise notifies every listener from a clone; with flag true it walks the live vector and
     * stops after the first listener.
     */
    protected synchronized void fireBytesExtracted(BytesExtractedEvent event) {
        boolean flag = ArchiveException.flag;
        Vector targets;
        if (!flag) {
            if (listeners.size() <= 0) {
                return;
            }

            targets = (Vector) listeners.clone();
        } else {
            targets = listeners;
        }

        for (Enumeration e = targets.elements(); e.hasMoreElements(); ) {
            ((ArchiveListener) e.nextElement()).onBytesExtracted(event);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Called once per copied chunk, on the compressing thread, so a slow listener slows the copy.
     */
    protected synchronized void fireProgress(ProgressEvent event) {
        boolean flag = ArchiveException.flag;
        Vector targets;
        if (!flag) {
            if (listeners.size() <= 0) {
                return;
            }

            targets = (Vector) listeners.clone();
        } else {
            targets = listeners;
        }


        for (Enumeration e = targets.elements(); e.hasMoreElements(); ) {

            ((ArchiveListener) e.nextElement()).onProgress(event);

            if (flag) {
                break;
            }
        }
    }

    /**
     * In writeEntry it runs after a file's bytes are written and before its entry is closed.
     */
    protected synchronized void fireFileCompressed(CompressEvent event) {
        boolean flag = ArchiveException.flag;
        Vector targets;
        if (!flag) {
            if (listeners.size() <= 0) {
                return;
            }

            targets = (Vector) listeners.clone();
        } else {
            targets = listeners;
        }


        for (Enumeration e = targets.elements(); e.hasMoreElements(); ) {
            ((ArchiveListener) e.nextElement()).onFileCompressed(event);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Runs once per processed entry, after any written file has been closed.
     */
    protected synchronized void fireFileExtracted(DecompressEvent event) {
        boolean flag = ArchiveException.flag;
        Vector targets;
        if (!flag) {
            if (listeners.size() <= 0) {
                return;
            }

            targets = (Vector) listeners.clone();
        } else {
            targets = listeners;
        }

        for (Enumeration e = targets.elements(); e.hasMoreElements(); ) {
            ((ArchiveListener) e.nextElement()).onFileExtracted(event);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Example: compressInto(photos, /backup) with /backup a directory writes to /backup/photos
     * plus the STRINGS[0] suffix; any other path, or any path when flag is true, is used as given.
     */
    private File resolveTarget(File userTarget, String sourceName) {
        File targetFile = userTarget;

        if (!ArchiveException.flag) {
            if (userTarget.isDirectory()) {
                targetFile = new File(userTarget, sourceName + STRINGS[0]);
            }
        }

        return targetFile;
    }

    static {
        // Each table string comes from a character array whose characters are XOR-ed with a key
        // cycling through five values by position modulo 5, so position 6 uses case 1 and key 21;
        // the result is interned, and STRINGS is assigned only after all three slots are filled.
        String[] table = new String[3];
        char[] source = "".toCharArray();
        char[] chars = source;
        int index = 0;
        int length = chars.length;
        while (length > index) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (c ^ key);
            index++;
        }
        table[0] = new String(chars).intern();
        // The same loop runs again for table[1] and table[2], reusing chars, index and length
        // after resetting them.
        source = "".toCharArray();
        chars = source;
        index = 0;
        length = chars.length;
        while (length > index) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (c ^ key);
            index++;
        }
        table[1] = new String(chars).intern();
        source = "".toCharArray();
        chars = source;
        index = 0;
        length = chars.length;
        while (length > index) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (c ^ key);
            index++;
        }
        table[2] = new String(chars).intern();
        STRINGS = table;
    }
}
