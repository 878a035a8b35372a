package com.elrorio.inet.ssh.util.keyreader.openssh;

/** The decrypted DER content of an OpenSSH (PEM) private key file. */
public class Record {

    private final byte[] keyPairData;

    public Record(byte[] keyPairData) {
        this.keyPairData = keyPairData;
    }

    public byte[] getKeyPairData() {
        return keyPairData;
    }
}
