package com.elrorio.util;

/** A {@link Format} that can also format a slice of an array. */
public interface DataFormat extends Format {

    String format(byte[] data, int offset, int length);
}
