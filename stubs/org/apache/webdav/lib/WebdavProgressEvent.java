/*
 * Stand-in: the progress event of a WebDAV GET or PUT (bytes moved so far out of the total), which the published
 * slide-webdavlib 2.1 jar lacks. Fired by com.elrorio.stubs.webdav.WebdavResource and PutMethod.
 */
package org.apache.webdav.lib;

import java.util.EventObject;

public class WebdavProgressEvent extends EventObject {

    private final String fileName;
    private final long bytes;
    private final long totalBytes;

    public WebdavProgressEvent(Object source, String fileName, long bytes, long totalBytes) {
        super(source);
        this.fileName = fileName;
        this.bytes = bytes;
        this.totalBytes = totalBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
