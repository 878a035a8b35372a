/*
 * Holds one parsed key entry: the key algorithm name, the name of the cipher that protects it, a
 * map of named comment strings, and the raw key-pair bytes. Fields are final, the map and byte
 * array are copied on the way in, and the bytes are copied again on the way out. decrypt and
 * encrypt return new Records whose bytes pass through a cipher from CipherFactory keyed by an
 * IKeyFactory, keeping the algorithm and comments. The encryption name "none", compared without
 * regard to case, marks plain data.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Assertions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Record {

    /**
     * decrypt stores this exact spelling, but isEncrypted also accepts it in any casing.
     */
    public static final String NO_ENCRYPTION;
    private final String algorithm;
    private final String encryptionAlgorithm;
    private final Map commentMap;
    private final byte[] keyPairData;
    private static final String[] labels;

    public Record(String algorithm, String encryptionAlgorithm, Map comments, byte[] keyPairData) {
        Assertions.notNull(algorithm);
        Assertions.notNull(encryptionAlgorithm);
        Assertions.notNull(comments);
        Assertions.notNull(keyPairData);
        this.algorithm = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        // This is a shallow copy: later changes to the caller's map do not reach this record, but
        // the values are shared. Values are expected to be Strings because getComment casts them.
        this.commentMap = new HashMap(comments);
        // The array is cloned here and in getKeyPairData, so neither the caller's array nor a
        // returned copy can alter the stored bytes.
        this.keyPairData = keyPairData.clone();
    }

    public String getAlgorithm() {
        return this.algorithm;
    }

    public boolean isEncrypted() {
        return !this.encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
    }

    public String getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    public String getComment(String name) {
        // Returns null for a name that is not present; a non-String value stored under the name
        // throws ClassCastException.
        return (String) this.commentMap.get(name);
    }

    public Iterator comments() {
        return this.commentMap.keySet().iterator();
    }

    public byte[] getKeyPairData() {
        return this.keyPairData.clone();
    }

    public Record decrypt(CipherFactory cipherFactory, IKeyFactory iKeyFactory) throws FormatException {
        Assertions.notNull(cipherFactory);
        Assertions.notNull(iKeyFactory);
        if (!isEncrypted()) {
            // A record that is already plain comes back as the same instance and no cipher is
            // built, though both factories are still checked for null first.
            return this;
        }
        try {
            // The result is marked with NO_ENCRYPTION, so calling decrypt on it again returns it
            // unchanged.
            return new Record(this.algorithm, NO_ENCRYPTION, this.commentMap, cipherFactory.createDecipher(this.encryptionAlgorithm, iKeyFactory).doFinal(this.keyPairData));
        } catch (Exception e) {
            // Any failure while creating or running the cipher becomes a FormatException that
            // keeps only the message, not the cause.
            throw new FormatException(e.getMessage());
        }
    }

    public Record encrypt(String encryptionAlgorithm, CipherFactory cipherFactory, IKeyFactory iKeyFactory) throws FormatException {
        Assertions.notNull(encryptionAlgorithm);
        Assertions.notNull(cipherFactory);
        Assertions.notNull(iKeyFactory);
        try {
            // The bytes are enciphered as they stand, with no isEncrypted check, so calling this
            // on an encrypted record wraps the ciphertext a second time.
            return new Record(this.algorithm, encryptionAlgorithm, this.commentMap, cipherFactory.createEncipher(encryptionAlgorithm, iKeyFactory).doFinal(this.keyPairData));
        } catch (Exception e) {
            throw new FormatException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.algorithm);
        sb.append(labels[0]);
        // After the algorithm name and labels[0], labels[2] is appended for encrypted records and
        // labels[1] for plain ones.
        sb.append(isEncrypted() ? labels[2] : labels[1]);
        return sb.toString();
    }

    static {
        String[] strArr = new String[3];
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 86;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        NO_ENCRYPTION = "none";
        char[] charArray2 = "".toCharArray();
        for (int i2 = 0; i2 < charArray2.length; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 86;
                    break;
            }
            charArray2[i2] = (char) (charArray2[i2] ^ key);
        }
        strArr[0] = new String(charArray2).intern();
        char[] charArray3 = "".toCharArray();
        for (int i3 = 0; i3 < charArray3.length; i3++) {
            int key;
            switch (i3 % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 86;
                    break;
            }
            charArray3[i3] = (char) (charArray3[i3] ^ key);
        }
        strArr[1] = new String(charArray3).intern();
        char[] charArray4 = "".toCharArray();
        for (int i4 = 0; i4 < charArray4.length; i4++) {
            int key;
            switch (i4 % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 86;
                    break;
            }
            charArray4[i4] = (char) (charArray4[i4] ^ key);
        }
        strArr[2] = new String(charArray4).intern();
        labels = strArr;
    }
}
