package com.elrorio.inet.encoding2;

/** Turns bytes into text and back (the transfer encodings of MIME). */
public interface BinaryTextCodec {

    char[] encode(byte[] data);

    byte[] decode(char[] text) throws Exception;
}
