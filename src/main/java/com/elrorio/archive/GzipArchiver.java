/*
 * Compresses one file into gzip form and expands a gzip file back, notifying registered listeners
 * after each finished operation. Both directions push data through a BUFFER_SIZE byte array in a
 * read/write loop that stops when the input reports end of stream. A license check must pass
 * before any instance exists. Listeners sit in a shared Vector that both fire methods read, and
 * the flag copied from ArchiveException at the start of each method decides which branches run.
 */
package com.elrorio.archive;

import com.elrorio.util.LicenseChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipArchiver implements Archiver {

    /**
     * Used for the copy buffer in both directions and for the buffered streams, so a single read
     * returns at most 16384 bytes; a 40000-byte file needs at least three reads, such as 16384,
     * 16384 and 7232.
     */
    public static final int BUFFER_SIZE = 16384;
    /**
     * Vector synchronizes each add and remove, and transient keeps listeners out of serialized
     * state.
     */
    private final transient Vector listeners = new Vector();
    private static final String suffix = "".intern();

    /**
     * Throws RuntimeException with the checker's message when the license is invalid, so
     * construction itself is the gate.
     */
    public GzipArchiver() {
        LicenseChecker licenseChecker = new LicenseChecker();
        if(!licenseChecker.isValid()) {
            throw new RuntimeException(licenseChecker.getErrorMessage());
        }
    }

    /**
     * Passes the source's parent directory as destination, so the output is named after the source
     * inside that directory; a file with no parent path makes new File throw NullPointerException,
     * which is rethrown as ArchiveException.
     */
    public void compress(File file) throws ArchiveException {
        try {
            File zipFile = new File(file.getParent());
            compress(file, zipFile);
            new File(zipFile.getPath() + File.separator + file.getName() + suffix);
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    public void compress(File file, File destination) throws ArchiveException {
        boolean branchFlag = ArchiveException.branchFlag;
        try {
            File zipFile = null;
            boolean directory = destination.isDirectory();
            // The labeled block lets each branch set zipFile and skip the fallback that uses
            // destination as given, which is reached when the flag is set or the name already
            // contains suffix.
            label64: {
                if (!branchFlag) {
                    if (directory) {
                        zipFile = new File(destination, file.getName() + suffix);
                        break label64;
                    }
                    if (!branchFlag) {
                        if (destination.getName().indexOf(suffix) == -1) {
                            zipFile = new File(destination.getAbsolutePath() + suffix);
                            break label64;
                        }
                    }
                }
                zipFile = destination;
            }
            FileOutputStream fos = new FileOutputStream(zipFile);
            GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(fos));
            byte[] buf = new byte[BUFFER_SIZE];
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
            int len;
            // Only len bytes are written each pass, so a short final read is not padded with stale
            // buffer contents.
            do {
                len = bis.read(buf, 0, BUFFER_SIZE);
                if (len == -1) {
                    break;
                }
                gos.write(buf, 0, len);
            } while (!branchFlag);
            // streams are closed only once the input has been read to its end
            if (len == -1) {
                fis.close();
                gos.close();
            }
            // Fires only after the copy loop, with the source file rather than the archive in the
            // event.
            fireCompressed(new CompressEvent(this, file));
        } catch (Exception e) {
            // Every failure, including IOException from opening either stream, becomes
            // ArchiveException with the original as cause.
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    public void decompress(File file) throws ArchiveException {
        // getAbsoluteFile gives a bare name like "data.gz" a parent, the working directory, so the
        // destination is not null.
        decompress(file, file.getAbsoluteFile().getParentFile());
    }

    public void decompress(File file, File destination) throws ArchiveException {
        boolean branchFlag = ArchiveException.branchFlag;
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            GZIPInputStream gzi = new GZIPInputStream(bis);
            String s = file.getName();
            // drop the three-character extension of the archive name
            s = s.substring(0, s.length() - 3);
            // For "report.txt.gz" the output is "report.txt"; names shorter than three characters
            // make substring throw, which surfaces as ArchiveException.
            File f = new File(destination, s);
            byte[] buf = new byte[BUFFER_SIZE];
            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
            int len;
            do {
                len = gzi.read(buf, 0, BUFFER_SIZE);
                if (len == -1) {
                    break;
                }
                bos.write(buf, 0, len);
            } while (!branchFlag);
            // streams are closed only once the archive has been read to its end
            if (len == -1) {
                bos.flush();
                fos.close();
                // A failure closing the gzip stream is swallowed so the event still fires once the
                // output is written.
                try {
                    gzi.close();
                } catch (IOException ioe) {
                }
            }
            fireDecompressed(new DecompressEvent(this, f));
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    /**
     * No duplicate check, so a listener added twice receives each event twice; removeElement drops
     * only the first match.
     */
    public void addListener(ArchiveListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(ArchiveListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Synchronized on this instance so events do not interleave; when the flag is false, an empty
     * list returns early and iteration runs over a clone, so a callback that adds or removes
     * listeners does not disturb the current pass.
     */
    protected synchronized void fireCompressed(CompressEvent event) {
        boolean branchFlag = ArchiveException.branchFlag;
        Vector v = listeners;
        if (!branchFlag) {
            if (v.size() <= 0) {
                return;
            }
            v = (Vector)listeners.clone();
        }
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            ((ArchiveListener)e.nextElement()).onCompressed(event);
            if (branchFlag) break;
        }
    }

    /**
     * Mirrors fireCompressed but calls onDecompressed with the output file's event.
     */
    protected synchronized void fireDecompressed(DecompressEvent event) {
        boolean branchFlag = ArchiveException.branchFlag;
        Vector v = listeners;
        if (!branchFlag) {
            if (v.size() <= 0) {
                return;
            }
            v = (Vector)listeners.clone();
        }
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            ((ArchiveListener)e.nextElement()).onDecompressed(event);
            if (branchFlag) break;
        }
    }
}
