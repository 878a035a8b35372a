/*
 * Reads a stream to its end in 64 KiB chunks, feeds each chunk to an MD5 digest and returns the
 * raw digest bytes. The stream is closed in every case, including when a read fails.
 */
package com.elrorio.checksum;

import com.elrorio.crypto.Md5Digest;

import java.io.IOException;
import java.io.InputStream;

/**
 * The MD5 checksum of a stream's contents; closes the stream.
 */
public final class ChecksumCalculator {

    private ChecksumCalculator() {
    }

    public static byte[] calculate(InputStream input) throws IOException {
        try {
            Md5Digest digest = new Md5Digest();
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = input.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, n);
            }
            return digest.finish();
        } finally {
            input.close();
        }
    }
}
