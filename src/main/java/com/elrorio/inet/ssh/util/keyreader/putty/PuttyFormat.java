/*
 * Reads a version-2 key file of "Key: value" lines and gathers the base64 public and private blobs
 * from the line counts it names. If the file is encrypted, the private blob is decrypted with an
 * AES key derived from the passphrase. An HMAC-SHA1 over the key type, encryption name, comment
 * and both blobs is then checked before the blobs go to the subclass. Subclasses supply the key
 * type that the first field must carry and read the algorithm's numbers from the two streams.
 * Failures after the type check come out as FormatException carrying the cause's message.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * The PuTTY private key file (version 2): "Key: value" lines with the public and private blobs in base64,
 * the private one unencrypted or "aes256-cbc".
 */
abstract class PuttyFormat implements KeyPairFormat {

    /** The SSH key type named in the first line. */
    protected abstract String getKeyType();

    /** The key from the SSH-encoded public and private blobs. */
    protected abstract KeyPairSpec restoreKeyPair(InputStream pub, InputStream priv) throws IOException;

    public KeyPair restoreKeyPair(byte[] content, String password) throws FormatException {
        // Carriage returns are dropped so CRLF files split the same way as LF ones; the bytes are
        // decoded with the platform charset.
        String[] lines = new String(content).replace("\r", "").split("\n");
        Map<String, String> fields = new HashMap<String, String>();
        StringBuilder pub = new StringBuilder(), priv = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            // Lines without ": " are passed over, blank ones included.
            int c = lines[i].indexOf(": ");
            if (c < 0) {
                continue;
            }
            // The key is the text before the first ": ", so a value may itself contain that
            // separator; the value is trimmed.
            String key = lines[i].substring(0, c), value = lines[i].substring(c + 2).trim();
            fields.put(key, value);
            StringBuilder target = key.equals("Public-Lines") ? pub : key.equals("Private-Lines") ? priv : null;
            // A count field makes this loop take that many following lines as blob text and
            // advance i past them, so they are never read as fields; e.g. "Public-Lines: 2"
            // appends the next two lines, trimmed.
            for (int n = target == null ? 0 : Integer.parseInt(value); n > 0; n--) {
                target.append(lines[++i].trim());
            }
        }
        // The key type is the value of the first-line field; a file with another type, or without
        // that field, is rejected with the expected type as message.
        if (!getKeyType().equals(fields.get("PuTTY-User-Key-File-2"))) {
            throw new FormatException(getKeyType());
        }
        try {
            byte[] secret = Base64.getDecoder().decode(priv.toString());
            if ("aes256-cbc".equals(fields.get("Encryption"))) {
                byte[] pw = password.getBytes("UTF-8");
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                // The 40 bytes are SHA-1 over a four-byte counter 0 followed by the passphrase,
                // then the same with counter 1; only the first 32 bytes become the AES-256 key.
                byte[] key = new byte[40];
                for (int i = 0; i < 2; i++) {
                    sha1.update(new byte[]{0, 0, 0, (byte) i});
                    System.arraycopy(sha1.digest(pw), 0, key, 20 * i, 20);
                }
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                // With a zero IV and no padding, the private blob must be a multiple of 16 bytes
                // or doFinal throws.
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(new byte[16]));
                secret = aes.doFinal(secret);
            }
            byte[] pubBlob = Base64.getDecoder().decode(pub.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            // The MAC key is SHA-1 of the fixed label, followed by the passphrase only when the
            // file is encrypted.
            MessageDigest macKey = MessageDigest.getInstance("SHA-1");
            macKey.update("putty-private-key-file-mac-key".getBytes("UTF-8"));
            if ("aes256-cbc".equals(fields.get("Encryption"))) {
                macKey.update(password.getBytes("UTF-8"));
            }
            mac.init(new SecretKeySpec(macKey.digest(), "HmacSHA1"));
            // The fields are fed in a fixed order, each with a length prefix, so any change of
            // order or content gives a different tag; a missing Encryption or Comment field throws
            // here and is reported as FormatException.
            macField(mac, getKeyType().getBytes("UTF-8"));
            macField(mac, fields.get("Encryption").getBytes("UTF-8"));
            macField(mac, fields.get("Comment").getBytes("UTF-8"));
            macField(mac, pubBlob);
            macField(mac, secret);
            // The tag is compared as hex, ignoring case; a missing Private-MAC compares against
            // the text "null" and fails.
            if (!HexFormat.of().formatHex(mac.doFinal()).equalsIgnoreCase(String.valueOf(fields.get("Private-MAC")))) {
                throw new FormatException("Private-MAC");
            }
            InputStream pubIn = new ByteArrayInputStream(pubBlob);
            // Skips the key-type string at the front of the public blob so the subclass starts at
            // its first number; the private blob has no such prefix.
            SshString.readValue(pubIn);
            return restoreKeyPair(pubIn, new ByteArrayInputStream(secret)).toKeyPair();
        } catch (Exception e) {
            // Any exception from the block comes out as FormatException with only its message; a
            // null message becomes "null".
            throw new FormatException(String.valueOf(e.getMessage()));
        }
    }

    private static void macField(Mac mac, byte[] data) {
        // Writes the length as four big-endian bytes before the data, e.g. 7 bytes give 00 00 00
        // 07.
        mac.update(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        mac.update(data);
    }

    /**
     * Subclasses read every number through this, in the order the blob stores them.
     */
    protected static BigInteger mpint(InputStream in) throws IOException {
        return SshMpint.readBigIntegerFrom(in);
    }
}
