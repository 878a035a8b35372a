package com.elrorio.util;

/** Turns bytes into text and back. */
public interface Format {

    String format(byte[] data);

    byte[] parse(String data);
}
