/*
 * Checks Md5Digest against known MD5 values, including the empty input and an 80-byte input. It
 * also checks that finish leaves the digest ready to start over, and that FileDigests gives the
 * same hex string for a file as for its bytes.
 */
package com.elrorio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrorio.util.ByteFormatter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Md5DigestTest {

    /**
     * Digests the text's ASCII bytes and formats them with ByteFormatter; the expected values show
     * lowercase hex.
     */
    private static String md5(String text) {
        return ByteFormatter.format(Md5Digest.create().digest(text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void givesStandardDigests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
        // 80 bytes: the padding spills into a second block
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    void startsOverAfterFinishAndDigestsFiles(@TempDir File dir) throws Exception {
        Md5Digest digest = Md5Digest.create();
        digest.update((byte) 'x').update(new byte[100]);
        // The 101 bytes fed before finish must not count, so the next digest of "abc" equals a
        // fresh digest of it.
        digest.finish();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ByteFormatter.format(digest.digest("abc".getBytes())));

        File file = new File(dir, "f");
        Files.write(file.toPath(), "abc".getBytes());
        // The file holds "abc", so its hex digest equals the value expected for "abc" above.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileDigests.hexDigestOf(file, Md5Digest.create()));
    }
}
