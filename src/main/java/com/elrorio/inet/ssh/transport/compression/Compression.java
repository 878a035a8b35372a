package com.elrorio.inet.ssh.transport.compression;

/** A payload compression method (RFC 4253, 6.2). */
public abstract class Compression {

    public static final int COMPRESS = 1;
    public static final int DECOMPRESS = 2;

    private final String algorithm;

    protected Compression(String algorithm) {
        this.algorithm = algorithm;
    }

    /** @param mode {@link #COMPRESS} or {@link #DECOMPRESS} */
    public void init(int mode) {
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public abstract byte[] update(byte[] data);

    public abstract byte[] update(byte[] data, int start, int length);
}
