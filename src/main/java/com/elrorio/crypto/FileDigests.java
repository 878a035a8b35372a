/*
 * Streams a file through a Digest supplied by the caller, in 8 KiB reads, and returns the finished
 * digest formatted as lower-case hexadecimal text.
 */
package com.elrorio.crypto;

import com.elrorio.util.ByteFormatter;
import com.elrorio.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Digests of files. */
public final class FileDigests {

    private FileDigests() {
    }

    /** The digest of the file's content, in lower-case hexadecimal. */
    public static String hexDigestOf(File file, Digest digest) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Any bytes fed to the digest before this call become part of the result, so the
            // caller should pass a fresh or reset digest.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            IoUtils.closeQuietly(in);
        }
        // Per the Digest contract, finish also starts the digest over, so the same instance can be
        // passed again.
        return ByteFormatter.format(digest.finish());
    }
}
