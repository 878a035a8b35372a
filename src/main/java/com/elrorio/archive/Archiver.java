/*
 * Compresses a file and lets callers add or remove archive event listeners.
 */
package com.elrorio.archive;

import java.io.File;

public interface Archiver {

    void compress(File file) throws ArchiveException;

    void addListener(ArchiveListener listener);

    void removeListener(ArchiveListener listener);
}
