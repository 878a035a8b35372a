/*
 * Gives a ConfigSource backed by one file, answering read and write permission questions from the
 * file system and opening a new file stream on each request. Callers own and must close each
 * returned stream, and getOutputStream uses FileOutputStream's default mode, which replaces the
 * file's existing contents instead of appending.
 */
package com.elrorio.io.crypto;

import com.elrorio.util.Assertions;
import com.elrorio.util.SourceMarker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SourceMarker
public class FileSource implements ConfigSource {

    /**
     * Protected so subclasses can work with the same file.
     */
    protected final File file;

    private static final String TEXT;

    static {
        // Filled once when the class loads, then used only by toString.
        TEXT = decode("");
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 58;
                    break;
            }

            // The key repeats every five characters, and XOR with the same key undoes itself.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    public FileSource(File file) {
        Assertions.notNull(file);
        this.file = file;
    }

    public FileSource(String path) {
        this(new File(path));
    }

    public boolean writeAllowed() {
        // Asks the file system at call time, so the answer can change between this check and
        // opening the stream.
        return file.canWrite();
    }

    public boolean readAllowed() {
        return file.canRead();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public File getFile() {
        return file;
    }

    public String toString() {
        // TEXT is joined with the file's path form as given by File.toString.
        return TEXT + file + "";
    }
}
