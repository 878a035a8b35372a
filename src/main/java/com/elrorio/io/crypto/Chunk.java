package com.elrorio.io.crypto;

/** A copy of written bytes waiting in a {@link ReadWriteQueue}, read off from the front. */
class Chunk {

    private final byte[] data;
    private int position;

    Chunk(byte[] buffer, int off, int len, Object unused) {
        data = new byte[len];
        System.arraycopy(buffer, off, data, 0, len);
    }

    int read(byte[] buffer, int off, int len) {
        int n = Math.min(len, data.length - position);
        System.arraycopy(data, position, buffer, off, n);
        position += n;
        return n;
    }

    boolean isConsumed() {
        return position >= data.length;
    }
}
