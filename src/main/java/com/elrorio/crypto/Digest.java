package com.elrorio.crypto;

/** A message digest fed in pieces. */
public interface Digest {

    int getBlockLength();

    Digest reset();

    Digest update(byte value);

    Digest update(byte[] values);

    Digest update(byte[] values, int offset, int length);

    /** Ends the message, returns its digest and starts over. */
    byte[] finish();

    byte[] digest(byte[] view);

    byte[] digest(byte[] view, int offset, int length);
}
