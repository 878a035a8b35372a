package com.elrorio.inet.ssh.util.keyreader.vandyke;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;

import java.security.KeyPair;

/**
 * Stand-in for the VanDyke (SecureCRT) RSA private key format, whose layout this project does not know:
 * it reads no content, so the key pair assembler goes on with the other formats.
 */
public class RSAFormat implements KeyPairFormat {

    public KeyPair restoreKeyPair(byte[] content, String password) throws FormatException {
        throw new FormatException("");
    }
}
