package com.elrorio.inet.ssh.util.keyreader;

import java.security.KeyPair;

/** One private key file format. */
public interface KeyPairFormat {

    KeyPair restoreKeyPair(byte[] content, String password) throws FormatException;
}
