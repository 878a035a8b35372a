package com.elrorio.inet.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC-32 of the first bytes of a stream, as the FTP XCRC command reports it.
 */
public class ChecksumCalculator
{
    public long calculate(InputStream in, long length) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        for (int n; length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0; length -= n) {
            crc.update(buffer, 0, n);
        }
        return crc.getValue();
    }
}
