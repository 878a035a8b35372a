/*
 * Static helpers for blocking stream, reader, file and socket I/O, built around one split: some
 * methods close the resources they are handed and others leave them open, so callers must check
 * which kind they call. The closeQuietly overloads sit under most of the closing helpers, turning
 * close failures into a warning on the root logger instead of an exception. Whole-stream reads and
 * copies go through copyBuffered or the Reader copy loop, while the readUntil pair scans byte by
 * byte or char by char for a terminator. File helpers open their own streams and close them in
 * finally blocks.
 */
package com.elrorio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IoUtils {

    /**
     * Same value that the read methods return at end of stream.
     */
    public final static int EOF = -1;
    
    /**
     * Null is skipped, and any Throwable from close, Errors included, is caught and logged, so the
     * call never throws. Overload resolution picks the most specific parameter type, so a
     * FileInputStream lands here rather than on the Closeable version.
     */
    public static void closeQuietly(InputStream is) {
        if ((is != null)) try {
            is.close();        
        } catch (Throwable e) {
            logError("", e);
        }            
    }

    public static void closeQuietly(OutputStream os) {
        if ((os != null)) try {
            os.close();        
        } catch (Throwable e) {
            logError("", e);
        }
    }

    public static void closeQuietly(Reader reader) {
        if ((reader != null)) try {
            reader.close();        
        } catch (Throwable e) {
            logError("", e);
        }            
    }

    public static void closeQuietly(Writer writer) {
        if ((writer != null)) try {
            writer.close();        
        } catch (Throwable e) {
            logError("", e);
        }        
    }

    public static void closeQuietly(Socket socket) {
        if ((socket != null))try {
            socket.close();
        } catch (Throwable e) {
            logError("", e);
        }
    }

    public static void closeQuietly(ServerSocket ss) {
        if ((ss != null)) try {
            ss.close();
        } catch (Throwable e) {
            logError("", e);
        }
    }

    public static void closeQuietly(DatagramSocket ds) {
        if ((ds != null)) try {
            ds.close();
        } catch (Throwable e) {
            logError("", e);
        }
    }    
    
    public static void closeQuietly(Closeable closeable) {
        if ((closeable != null)) try {
            closeable.close();
        } catch (Throwable e) {
            logError("", e);
        }
    }

    public static void closeQuietly(RandomAccessFile rafile) {
        if ((rafile != null)) try {
            rafile.close();
        } catch (Throwable e) {
            logError("", e);
        }
    }

    public static void closeQuietly(Channel channel) {
        if ((channel != null)) try {
            channel.close();
        } catch (Throwable e) {
            logError("", e);
        }
    }
    
    

    /**
     * Turns end of stream into an EOFException instead of returning -1, so every value returned is
     * in 0..255.
     */
    public static int readUnsignedByte(InputStream from) throws IOException {
        int i = from.read();
        if (i == -1) throw new EOFException();
        else return (i & 0xFF);
    }    

    public static byte[] readFully(byte b[], InputStream from) throws IOException {
        return readFully(b, 0, b.length, from);
    }
        
    /**
     * A single read may return fewer bytes than asked for, so the loop keeps reading and advancing
     * offset until length reaches 0. A zero length reads nothing. Returns the same array that was
     * passed in.
     */
    public static byte[] readFully(byte buf[], int offset, int length, InputStream from) throws IOException {
        while (length > 0) {
            int n = from.read(buf, offset, length);
            if (n == -1) throw new EOFException();
            length -= n;
            offset += n;
        }
        return buf;
    }
    
    
    /**
     * Room is made before buffer() is fetched, so the read targets whatever array the builder
     * holds after the capacity call; the bytes land after the current length, which is then
     * advanced by exactly length.
     */
    public static void readIntoBuilder(final ByteBuilder builder, final int length, final InputStream from) throws IOException {
        if (builder.freeCapacity() < length) builder.ensureFreeCapacity(length);
        readFully(builder.buffer(), builder.length(), length, from);
        builder.setLength(builder.length() + length);
    }

    /**
     * Returns null rather than an empty array when the stream was already at its end.
     */
    public static byte[] readUntil(final InputStream from, final byte seq[], final boolean eofTerminates) throws IOException {
        final ByteBuilder builder = new ByteBuilder(64);
        final int n = readUntil(from, builder, seq, eofTerminates, Integer.MAX_VALUE);
        if (n != -1) {
            return builder.toByteArray();
        } else return null;                
    }
    
    public static int readUntil(final InputStream from, final ByteBuilder result, final byte seq[], final boolean eofTerminates) throws IOException {
        return readUntil(from, result, seq, eofTerminates, Integer.MAX_VALUE);
    }
    
    // Stops after seq, at end of stream or once maxSize bytes are read; returns -1 only if nothing was read
    public static int readUntil(final InputStream from, final ByteBuilder result, final byte seq[],
            final boolean eofTerminates, final int maxSize) throws IOException {
        // n counts every byte appended to result, including terminator bytes. The inner loop
        // compares the current byte with seq[i], reading the next byte only while the match keeps
        // going. On a mismatch after a partial match, i resets and the same byte is compared again
        // with seq[0]; a mismatch at i == 0 hands control back to the outer loop. Example with seq
        // "\r\n" and input "ab\r\nc": a and b fail at once, \r matches, \n completes the match, so
        // n = 4 and c is left unread.
        boolean dataRead = false;
        int n = 0, b;
        while ((b = from.read()) != -1) {
            dataRead = true;
            n++;
            result.append((byte) b);
            boolean terminated = false;
            for (int i = 0; (b != -1); /* nothing */) {
                if ((b &0xff) == (seq[i] &0xff)) {
                    i++;
                    if (i == seq.length) {
                        terminated = true;
                        break;
                    }
                    b = from.read();
                    if (b == -1) break;
                    n++;
                    result.append((byte) b);
                } else if (i > 0) i = 0; // the mismatching byte may start the terminator
                else break;
            }
            // maxSize is tested only here, after a terminator attempt, so n can pass maxSize by
            // the bytes consumed while matching.
            if (b == -1 || terminated || n >= maxSize) break;
        }
        // With eofTerminates false, a trailing terminator is cut from result and from n. In the
        // example above, result becomes "ab" and 2 is returned; with eofTerminates true, "ab\r\n"
        // and 4 are kept. Data that ended without the terminator is kept either way.
        if (!eofTerminates && dataRead) 
            if (result.endsWith(seq)) {
                result.truncate(result.length() - seq.length);
                n -= seq.length;
            }
        return (dataRead)? n : -1;   
    }
    
    public static int readUntil(final Reader from, final StringBuffer result, final String seq, final boolean eofTerminates) throws IOException {
        return readUntil(from, result, seq, eofTerminates, Integer.MAX_VALUE);
    }
    
    // Stops after seq, at end of stream or once maxSize chars are read; returns -1 only if nothing was read
    public static int readUntil(final Reader from, final StringBuffer result, final String seq, 
            final boolean eofTerminates, final int maxSize) throws IOException {
        // Same scan as the byte version, comparing chars with seq.charAt(i); n counts chars
        // appended, terminator included.
        boolean dataRead = false;
        int n = 0, b;
        while ((b = from.read()) != -1) {
            dataRead = true;
            n++;
            result.append((char)b);
            boolean terminated = false;
            for (int i = 0; (b != -1); /* nothing */) {
                if (b == seq.charAt(i)) {
                    i++;
                    if (i == seq.length()) {
                        terminated = true;
                        break;
                    }
                    b = from.read();
                    if (b == -1) break;
                    n++;
                    result.append((char)b);
                } else if (i > 0) i = 0; // the mismatching char may start the terminator
                else break;
            }
            if (b == -1 || terminated || n >= maxSize) break;
        }
        if (!eofTerminates && dataRead) {
            // lastIndexOf equals length minus seq length only when the buffer ends with seq.
            String s = result.toString();
            int index = s.lastIndexOf(seq);
            if (index == result.length() - seq.length()) {
                result.delete(result.length() - seq.length(), result.length());
                n -= seq.length();
            }
        }
        return (dataRead)? n : -1;        
    }
            
    /**
     * Closes from in every case, including when the copy throws.
     */
    public static byte[] readAllBytes(final InputStream from) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            copy(from, os);
            return os.toByteArray();    
        } finally {
            closeQuietly(from);
        }
    }
    
    
    public static byte[] readAllBytes(final File file) throws IOException {
        return readAllBytes(new FileInputStream(file));
    }
            
    /**
     * Closes from in every case; the StringWriter needs no closing.
     */
    public static String readAll(final Reader from) throws IOException {
        final StringWriter writer = new StringWriter();
        try {
            copy(from, writer);
            return writer.toString();
        } finally {
            closeQuietly(from);
        }
    }
    
    public static String readString(File file, String charset) throws IOException {
        // The FileInputStream is closed through the reader by readAll.
        return readAll(new InputStreamReader(new FileInputStream(file), charset));
    }
    
    
    /**
     * Closes to even if write fails, so the caller's stream cannot be reused afterwards.
     */
    public static void writeBytes(byte[] data, final OutputStream to) throws IOException {
        try {
            to.write(data);    
        } finally {
            closeQuietly(to);
        }                
    }
        
    
    /**
     * Only the output is closed; from stays open and belongs to the caller.
     */
    public static void copyAndClose(final InputStream from, final OutputStream to) throws IOException {                
        try {
            copyBuffered(from, to, 1024);
        } finally {
            closeQuietly(to);
        }
    }
    
    public static File transferFile(File src, File dest) throws IOException {
        FileChannel source = null;
        WritableByteChannel dst = null;
        try {
            // Both channels are closed in finally, and closeQuietly skips a null, so a failure
            // opening dest still releases the source channel.
            source = new FileInputStream(src).getChannel();
            dst = Channels.newChannel(new FileOutputStream(dest));
            // The return value of transferTo, the count actually moved, is not checked.
            source.transferTo(0, source.size(), dst);
            return dest;
        } finally {
            closeQuietly(source);
            closeQuietly(dst);
        }
    }
    
    public static File writeBytes(byte[] data, File file) throws IOException {
        writeBytes(data, new FileOutputStream(file));
        return file;
    }
        
    public static File writeStream(InputStream data, File file) throws IOException {
        // The file stream is closed by copyAndClose, but data is left open.
        copyAndClose(data, new FileOutputStream(file));
        return file;
    }
    
    
    /**
     * Closes only the file stream it opens; to stays open and is not flushed.
     */
    public static void copyFileTo(final File file, final OutputStream to) throws IOException {
        FileInputStream from = null;
        try {
            from = new FileInputStream(file);
            copyBuffered(from, to, 1024);            
        } finally {
            closeQuietly(from);
        }
    }
    
    
    /**
     * Closes dest after writing; for an OutputStreamWriter this also flushes the encoded chars to
     * the file.
     */
    public static void write(final String src, final Writer dest) throws IOException {
        try {
            dest.write(src);
        } finally {
            closeQuietly(dest);
        }
    }
    
    public static void writeString(String content, File file, String charset) throws IOException {
        write(content, new OutputStreamWriter(new FileOutputStream(file), charset));
    }
    
    public static void storeProperties(Properties src, String header, File file) throws IOException {
        final FileOutputStream fileOut = new FileOutputStream(file);
        try {            
            src.store(fileOut, header);
        } finally {
            closeQuietly(fileOut);
        }
    }
    
    public static Properties loadProperties(File file) throws IOException {
        final FileInputStream fileIn = new FileInputStream(file);
        final Properties result = new Properties();
        try {        
            result.load(fileIn);
        } finally {
            closeQuietly(fileIn);
        }
        return result;
    }
    
    public static Properties loadProperties(String filename) throws IOException {
        return loadProperties(new File(filename));
    }
    
    public static Properties loadProperties(Class clazz, String filename) throws IOException {
        // getResourceAsStream returns null when the resource is missing, which makes
        // Properties.load throw NullPointerException; the null-tolerant closeQuietly still runs.
        final InputStream fileIn = clazz.getResourceAsStream(filename);
        final Properties result = new Properties();
        try {        
            result.load(fileIn);
        } finally {
            closeQuietly(fileIn);
        }
        return result;
    }
    
    public static long copy(final InputStream from, final OutputStream to) throws IOException {
        return copyBuffered(from, to, 1024);
    }
    
    /**
     * Returns the total byte count. bufferLength must be positive: with an empty array read
     * returns 0 and the loop never sees -1. Neither stream is closed.
     */
    public static long copyBuffered(final InputStream from, final OutputStream to, final int bufferLength) throws IOException {
        long result = 0;
        byte[] data = new byte[bufferLength];        
        int n;
        while ((n = from.read(data)) != -1) {
            to.write(data, 0, n);
            result += n;            
        }
        return result;
    }
    
    public static long copy(final Reader from, final Writer to) throws IOException {
        // Works like copyBuffered but with a fixed 32-char buffer; neither side is closed.
        char[] data = new char[32];
        long result = 0;
        int n;
        while ((n = from.read(data)) != -1) {
            to.write(data, 0, n);
            result += n;
        }
        return result;
    }
    
    /**
     * readLine drops each line ending and newLine writes the platform separator, so endings are
     * normalized and a last line without a terminator gains one. The writer is flushed, not
     * closed.
     */
    public static void copyLines(final BufferedReader from, final BufferedWriter to) throws IOException {
        String line;
        while ((line = from.readLine()) != null) {
            to.write(line);
            to.newLine();
        }
        to.flush();
    }
    
    
    /**
     * Returns the number of bytes copied; both streams are closed in finally.
     */
    public static long copyFile(final File from, final File to) throws IOException {
        FileInputStream fromStream = null;
        FileOutputStream toStream = null;
        try {
            fromStream = new FileInputStream(from);
            toStream = new FileOutputStream(to);
            return copy(fromStream, toStream);
        } finally {
            closeQuietly(fromStream);
            closeQuietly(toStream);
        }
    }
    
    
    
    public static IOException toIOException(Throwable throwable) {
        return ExceptionUtils.toIOException(throwable);
    }
    


    private static void logError(String message, Throwable t) {
        // The logger named "" is the root logger, so these warnings go to its handlers with an
        // empty message and the stack trace.
        Logger.getLogger("").log(Level.WARNING, message, t);
    }
    
    /**
     * Only static methods are offered, so the private constructor blocks instances.
     */
    private IoUtils () {}
}
