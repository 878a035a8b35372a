/*
 * Constructing either archiver must throw a RuntimeException whose message comes from a
 * LicenseChecker. The gzip archiver must match the checker's error message, and the zip archiver
 * its plain message.
 */
package com.elrorio.archive;

import com.elrorio.util.LicenseChecker;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ArchiverLicenceTest {

    @Test
    void bothArchiversEndAtTheLicenceRefusal() {
        LicenseChecker checker = new LicenseChecker();
        assertEquals(checker.getErrorMessage(), assertThrows(RuntimeException.class, GzipArchiver::new).getMessage());
        assertEquals(checker.getMessage(), assertThrows(RuntimeException.class, ZipArchiver::new).getMessage());
    }
}
