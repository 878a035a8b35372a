/*
 * Adapts a ConfigSource endpoint into a Storage of KeyStore objects that share one password. write
 * stores the key store to the endpoint's output stream. read tries each configured StreamReader in
 * turn, opening a fresh input stream from the endpoint for every attempt, and returns the first
 * result that loads. Read and write permission checks go straight to the endpoint, and
 * withEndpoint builds a copy with the same password and readers on another endpoint.
 */
package com.elrorio.keystore.storage;

import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;
import com.elrorio.io.crypto.ConfigSource;
import com.elrorio.io.crypto.Storage;
import com.elrorio.io.crypto.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Arrays;

public class KeyStoreResource implements Storage<KeyStore> {

    private final ConfigSource endpoint;
    private final String password;
    private final StreamReader<KeyStore>[] readers;
    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * The endpoint and password must be non-null. An empty readers array makes read throw at once
     * without touching the endpoint.
     */
    public KeyStoreResource(ConfigSource endpoint, String password, StreamReader<KeyStore>... readers) {
        Assertions.notNull(endpoint);
        this.endpoint = endpoint;
        Assertions.notNull(password);
        this.password = password;
        this.readers = readers;
    }

    @Override
    public boolean writeAllowed() {
        return endpoint.writeAllowed();
    }

    @Override
    public boolean readAllowed() {
        return endpoint.readAllowed();
    }

    @Override
    public void write(KeyStore keyStore) throws IOException {
        OutputStream outputStream = endpoint.getOutputStream();
        try {
            keyStore.store(outputStream, password.toCharArray());
        } catch (Exception e) {
            throw IoUtils.toIOException(e);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    @Override
    public KeyStore read() throws IOException {
        for (StreamReader<KeyStore> reader : readers) {
            try {
                return readWith(reader);
            } catch (Exception e) {
                // the next reader is tried
            }
        }
        throw new IOException(strings[0]);
    }

    @Override
    public Storage<KeyStore> withEndpoint(ConfigSource endpoint) {
        return new KeyStoreResource(endpoint, password, readers);
    }

    @Override
    public String toString() {
        // Joins constant fragments with the endpoint and the reader list, which Arrays.asList
        // renders element by element.
        return strings[2] +
            endpoint + strings[1] +
            strings[3] + Arrays.asList(readers) +
            '}';
    }

    /**
     * Each call opens its own stream, so bytes that one reader consumed do not affect the next
     * reader's attempt.
     */
    private KeyStore readWith(StreamReader<KeyStore> reader) throws Exception {
        InputStream inputStream = endpoint.getInputStream();
        try {
            return reader.load(inputStream);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    // Decodes an encoded string constant.
    private static String decode(String encoded) {
        // Uses the same five-mask XOR scheme by index modulo 5 as the other decoders, but with
        // this class's masks.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
