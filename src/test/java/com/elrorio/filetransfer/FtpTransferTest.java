package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Plain FTP (and so the server-to-server copy, whose ends are the same clients) ends at the licence check. */
class FtpTransferTest
{
    @Test
    void ftpSessionIsRefusedByTheLicenceCheck() {
        assertThrows(RuntimeException.class, () -> new FtpTransfer("127.0.0.1", "alice", "secret", 21));
    }
}
