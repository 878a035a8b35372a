/*
 * Receives archive events: an archive or a single file compressed or extracted, counts of
 * extracted bytes, and progress.
 */
package com.elrorio.archive;

import java.util.EventListener;

public interface ArchiveListener extends EventListener {

    void onCompressed(CompressEvent event);

    void onDecompressed(DecompressEvent event);

    void onBytesExtracted(BytesExtractedEvent event);

    void onProgress(ProgressEvent event);

    void onFileCompressed(CompressEvent event);

    void onFileExtracted(DecompressEvent event);
}
