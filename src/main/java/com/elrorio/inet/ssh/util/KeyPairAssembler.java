/*
 * Turns private key material into a KeyPair by handing the same bytes to each registered
 * KeyPairFormat in insertion order and returning the first result that does not throw. The File,
 * InputStream and String overloads all reduce their input to a byte array and pass it to the
 * byte-array overload. The format list is mutable per-instance state. The constructor fills it
 * with RSA and DSA readers for four key file families, and addFormat rejects formats already
 * present by equals.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Responsible for transparently restoring a {@link KeyPair} from
 * different file formats by trying each {@link KeyPairFormat} until one succeeds.
 *
 * @see KeyPairFormat
 */
public class KeyPairAssembler {

    private static final int bufferSize = 128;

    /**
     * Raw list of KeyPairFormat whose order matters, because restoreKeyPair stops at the first
     * format that succeeds.
     */
    private final List formats = new ArrayList();

    private static final String[] STRINGS;

    static {
        STRINGS = new String[]{decode(""), decode("")};
    }

    /**
     * Within each family RSA is registered before DSA, so if both readers could parse an input,
     * the RSA reader is used.
     */
    public KeyPairAssembler() {
        addFormat(new com.elrorio.inet.ssh.util.keyreader.openssh.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.openssh.DSAFormat());

        addFormat(new com.elrorio.inet.ssh.util.keyreader.putty.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.putty.DSAFormat());

        addFormat(new com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.sshcom.DSAFormat());

        addFormat(new com.elrorio.inet.ssh.util.keyreader.vandyke.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.vandyke.DSAFormat());
    }

    public boolean containsFormat(KeyPairFormat format) {
        Assertions.assertNotNull(format);
        return formats.contains(format);
    }

    public void addFormat(KeyPairFormat format) {
        // Duplicates are found with equals through List.contains, and a null format fails the
        // assertion in containsFormat before anything is added.
        Assertions.checkArgument(!containsFormat(format), STRINGS[1]);
        formats.add(format);
    }

    public void removeFormat(KeyPairFormat format) {
        // Removing a format that is not in the list leaves the list unchanged.
        formats.remove(format);
    }

    public KeyPair restoreKeyPair(byte[] content, String password) throws FormatException {
        Assertions.assertNotNull(content);
        Assertions.assertNotNull(password);
        for (Iterator i = formats.iterator(); i.hasNext();) {
            KeyPairFormat format = (KeyPairFormat) i.next();
            try {
                // Any exception, checked or runtime, counts as a mismatch. A wrong password and an
                // unknown format therefore look alike to the caller, and both end in the
                // FormatException below once every format has failed. An empty list goes straight
                // to that exception.
                return format.restoreKeyPair(content, password);
            } catch (Exception e) {
                // not this format, try the next one
            }
        }
        throw new FormatException(STRINGS[0]);
    }

    public KeyPair restoreKeyPair(InputStream is, String password) throws FormatException, IOException {
        Assertions.assertNotNull(is);
        Assertions.assertNotNull(password);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads in 128-byte chunks until read returns -1. For example, a 300-byte key takes reads
        // of 128, 128 and 44 bytes. This method does not close the stream.
        byte[] buf = new byte[bufferSize];
        int count = is.read(buf);
        while (count != -1) {
            bos.write(buf, 0, count);
            count = is.read(buf);
        }
        byte[] content = bos.toByteArray();
        return restoreKeyPair(content, password);
    }

    public KeyPair restoreKeyPair(File file, String password) throws FormatException, IOException {
        InputStream is = new FileInputStream(file);
        try {
            return restoreKeyPair(is, password);
        } finally {
            // The stream opened here is closed even when parsing throws.
            IoUtils.closeQuietly(is);
        }
    }

    public KeyPair restoreKeyPair(String content, String password) throws FormatException {
        try {
            // Every Java platform supports UTF-8, so the catch only converts a checked exception.
            // The password's null check happens in the byte-array overload.
            return restoreKeyPair(content.getBytes("UTF-8"), password);
        } catch (UnsupportedEncodingException e) {
            throw new FormatException(e.getMessage());
        }
    }

    private static final String encoding = decode("");

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key cycles through five values by index modulo 5, and XOR with the same key
            // reverses itself.
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 127;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
