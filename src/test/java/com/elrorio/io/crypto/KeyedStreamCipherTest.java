package com.elrorio.io.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.util.IoUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class KeyedStreamCipherTest {

    private final byte[] plain = "a message that is longer than one cipher block".getBytes();

    @Test
    void encryptingOutputThenDecryptingInputRoundTrips() throws Exception {
        KeyedStreamCipher cipher = new KeyedStreamCipher("AES", new byte[16]);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = cipher.encrypt(sink);
        out.write(plain);
        out.close();
        assertFalse(Arrays.equals(plain, Arrays.copyOf(sink.toByteArray(), plain.length)));

        byte[] back = IoUtils.readAllBytes(cipher.decodeInput(new ByteArrayInputStream(sink.toByteArray())));
        assertArrayEquals(plain, back);
    }

    @Test
    void encryptingInputThenDecryptingOutputRoundTrips() throws Exception {
        KeyedStreamCipher cipher = new KeyedStreamCipher("Blowfish", "key".getBytes());
        byte[] encrypted = IoUtils.readAllBytes(cipher.encrypt(new ByteArrayInputStream(plain)));
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        IoUtils.writeBytes(encrypted, cipher.decrypt(sink));
        assertArrayEquals(plain, sink.toByteArray());
    }

    @Test
    void unknownAlgorithmFailsAsStreamException() {
        assertThrows(StreamException.class, () -> new KeyedStreamCipher("NoSuch", new byte[16]).encrypt(new ByteArrayOutputStream()));
    }
}
