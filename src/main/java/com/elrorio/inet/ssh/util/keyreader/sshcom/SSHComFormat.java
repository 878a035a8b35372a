/*
 * Takes the header lines and base64 body from between the armour lines of an encrypted key file.
 * It then checks the blob's magic number and key type, reads the cipher name and encrypted key
 * data, decrypts them through the cipher table and a password-based key factory, and hands the
 * result to the subclass for the algorithm's values.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The ssh.com private key file: "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----" armour with header lines,
 * around a blob of magic 0x3f6ff9eb, length, key type, cipher and key data.
 */
public abstract class SSHComFormat implements KeyPairFormat {

    private static final CipherFactory ciphers = new CipherFactory();

    static {
        // Registers the one cipher name the table is given here, mapped to the DESede CBC
        // transformation without padding.
        ciphers.add("3des-cbc", "DESede/CBC/NoPadding", 24);
    }

    /** "RSA" or "DSA", as the JCE names the key. */
    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    public KeyPair restoreKeyPair(byte[] content, String password) throws FormatException {
        String[] lines = new String(content).replace("\r", "").split("\n");
        Map<String, String> headers = new HashMap<String, String>();
        StringBuilder body = new StringBuilder();
        boolean in = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Lines before the BEGIN marker are ignored, and reading stops at the first END line.
            if (line.startsWith("---- BEGIN SSH2 ENCRYPTED PRIVATE KEY")) {
                in = true;
            } else if (line.startsWith("---- END")) {
                break;
            } else if (in && line.contains(":")) {
                // A value ending in a backslash continues on the next line: the backslash is
                // dropped and the next trimmed line appended.
                while (line.endsWith("\\") && i + 1 < lines.length) {
                    line = line.substring(0, line.length() - 1) + lines[++i].trim();
                }
                // Splits at the first colon, so a value may contain colons; any body line with a
                // colon would be taken as a header.
                int c = line.indexOf(':');
                headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
            } else if (in) {
                body.append(line);
            }
        }
        try {
            DataReader blob = new DataReader(new ByteArrayInputStream(Base64.getDecoder().decode(body.toString())));
            // A blob that does not start with the magic number is rejected with an empty message.
            if (blob.readInt() != 0x3f6ff9eb) {
                throw new FormatException("");
            }
            // Skips the total-length field.
            blob.readInt();
            String type = blob.readString();
            // RSA keys carry a type starting "if-modn" and DSA keys one starting "dl-modp"; on
            // mismatch the type read is the message.
            if (!type.startsWith(getAlgorithm().equals("RSA") ? "if-modn" : "dl-modp")) {
                throw new FormatException(type);
            }
            Record record = new Record(type, blob.readString(), headers, blob.readStringAsByteArray());
            return restoreKeyPair(record.decrypt(ciphers, new KeyFactory(password))).toKeyPair();
        } catch (FormatException e) {
            throw e;
        } catch (Exception e) {
            throw new FormatException(String.valueOf(e.getMessage()));
        }
    }
}
