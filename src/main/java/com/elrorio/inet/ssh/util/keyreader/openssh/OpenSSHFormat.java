/*
 * Unwraps a PEM private key into DER bytes and leaves their parsing to subclasses. restoreKeyPair
 * finds the armour named by getAlgorithm and reads any header block. It decrypts with the cipher
 * named in DEK-Info, then hands the bytes to the subclass as a Record and turns the returned
 * KeyPairSpec into a KeyPair.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.HexFormat;

/**
 * The OpenSSH private key file: PEM armour "-----BEGIN (alg) PRIVATE KEY-----" around DER, optionally
 * encrypted as the "Proc-Type" and "DEK-Info" headers say.
 */
public abstract class OpenSSHFormat implements KeyPairFormat {

    public static int flag;

    private static final CipherFactory ciphers = new CipherFactory();

    static {
        // Each DEK-Info cipher name maps to a JCE transformation and a size, which are handed to
        // CipherFactory.
        ciphers.add("DES-EDE3-CBC", "DESede/CBC/PKCS5Padding", 24);
        ciphers.add("DES-CBC", "DES/CBC/PKCS5Padding", 8);
        ciphers.add("AES-128-CBC", "AES/CBC/PKCS5Padding", 16);
    }

    /** The key algorithm, as named in the armour and by the JCE. */
    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    public KeyPair restoreKeyPair(byte[] content, String password) throws FormatException {
        // CRs are dropped so that the armour and header searches work on LF alone.
        String text = new String(content).replace("\r", "");
        String begin = "-----BEGIN " + getAlgorithm() + " PRIVATE KEY-----\n";
        int start = text.indexOf(begin);
        // The first END line in the text closes the body; a missing BEGIN line, or an END that
        // comes before it, is an error.
        int end = text.indexOf("-----END ");
        if (start < 0 || end < start) {
            throw new FormatException(getAlgorithm());
        }
        String body = text.substring(start + begin.length(), end);
        String dekInfo = null;
        int blank = body.indexOf("\n\n");
        // Headers are assumed only when the body holds a colon and a blank line, and Base64 text
        // alone never holds a colon.
        if (body.contains(":") && blank >= 0) {
            for (String line : body.substring(0, blank).split("\n")) {
                if (line.startsWith("DEK-Info:")) {
                    // Takes the trimmed text after the 9-character tag, so "DEK-Info:
                    // AES-128-CBC," followed by hex gives the cipher name, a comma and the hex.
                    dekInfo = line.substring(9).trim();
                }
            }
            body = body.substring(blank + 2);
        }
        try {
            // The MIME decoder skips the line breaks inside the body.
            byte[] data = Base64.getMimeDecoder().decode(body);
            if (dekInfo != null) {
                String[] info = dekInfo.split(",");
                // The part before the comma names the cipher; the part after it is hex-decoded and
                // given, with the password, to KeyFactory.
                KeyFactory keys = new KeyFactory(password, HexFormat.of().parseHex(info[1].trim()));
                data = ciphers.createDecipher(info[0], keys).doFinal(data);
            }
            return restoreKeyPair(new Record(data)).toKeyPair();
        } catch (FormatException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a FormatException carrying its message, or the text "null"
            // when it has none.
            throw new FormatException(String.valueOf(e.getMessage()));
        }
    }
}
