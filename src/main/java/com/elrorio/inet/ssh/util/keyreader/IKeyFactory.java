package com.elrorio.inet.ssh.util.keyreader;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

/** Derives the key and IV that decrypt a private key file from its passphrase. */
public interface IKeyFactory {

    /** @param size the key length in bytes */
    Key createKey(String algorithm, int size) throws NoSuchAlgorithmException;

    byte[] createIv(int size);
}
