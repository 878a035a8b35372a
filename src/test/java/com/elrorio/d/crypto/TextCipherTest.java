/*
 * Checks that TextCipher round trips values through a password, a secondary password and a raw
 * key, and that different passwords give different output. It also checks CryptoUtils digests that
 * are stretched or cut to a requested length. Finally it checks that PropertiesStore enciphers
 * only the named keys in the file while its own read returns them in plain form.
 */
package com.elrorio.d.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.io.crypto.FileSource;
import com.elrorio.io.crypto.PropertiesStore;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextCipherTest {

    @Test
    void encryptThenDecryptGivesThePlainValue() {
        // Contains the non-ASCII character é, so the round trip must also carry it through
        // character encoding.
        String plain = "s\u00e9cret password with a long tail to span several blocks";
        String encrypted = TextCipher.fromPassword("pw").encrypt(plain);
        assertNotEquals(plain, encrypted);
        assertEquals(plain, TextCipher.fromPassword("pw").decrypt(encrypted));
        assertEquals(plain, TextCipher.fromSecondaryPassword("pw").decrypt(TextCipher.fromSecondaryPassword("pw").encrypt(plain)));
        // An empty value stays empty after encryption.
        assertEquals("", TextCipher.fromKey(new byte[16]).encrypt(""));
    }

    @Test
    void differentPasswordsGiveDifferentText() {
        // The same value under two passwords must give different encrypted text.
        assertNotEquals(TextCipher.fromPassword("a").encrypt("value"), TextCipher.fromPassword("b").encrypt("value"));
    }

    @Test
    void digestsAreStretchedOrCutToTheAskedLength() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest("x".getBytes());
        // Stretched to 40 bytes, the first 16 must be exactly the MD5 of "x". Cut to 8, the result
        // must be MD5's first 8 bytes.
        byte[] longer = CryptoUtils.digestText("x", 40, "MD5", null);
        assertEquals(40, longer.length);
        assertArrayEquals(md5, Arrays.copyOf(longer, 16));
        assertArrayEquals(Arrays.copyOf(md5, 8), CryptoUtils.digest("x".getBytes(), 8, "MD5", ""));
    }

    @Test
    void propertiesStoreEncryptsOnlyTheChosenKeys(@TempDir File dir) throws Exception {
        File file = new File(dir, "p.properties");
        // "password" is the only key named for encryption, so "user" stays readable in the file.
        PropertiesStore store = new PropertiesStore(new FileSource(file), TextCipher.fromPassword("k"), "password");
        Properties props = new Properties();
        props.setProperty("password", "hunter2");
        props.setProperty("user", "bob");
        store.write(props);

        // Writing must leave the caller's Properties object in plain form.
        assertEquals("hunter2", props.getProperty("password"));
        // Read as ISO-8859-1, the encoding of Properties files, so the raw text can be searched
        // for the plain values.
        String raw = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertFalse(raw.contains("hunter2"));
        assertTrue(raw.contains("user=bob"));

        Properties read = store.read();
        assertEquals("hunter2", read.getProperty("password"));
        assertEquals("bob", read.getProperty("user"));
        // A store built without a cipher reads back the stored encrypted text, which differs from
        // the plain password.
        assertNotEquals("hunter2", new PropertiesStore(new FileSource(file)).read().getProperty("password"));
    }
}
