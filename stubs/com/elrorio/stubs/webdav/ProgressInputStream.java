/*
 * Stand-in helper of the WebDAV library extensions (WebdavResource, PutMethod): counts the bytes read, tells the
 * listeners, and stops with an IOException once the transfer is interrupted.
 */
package com.elrorio.stubs.webdav;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.webdav.lib.WebdavListener;
import org.apache.webdav.lib.WebdavProgressEvent;

class ProgressInputStream extends FilterInputStream {

    private final Object source;
    private final String name;
    private final List<WebdavListener> listeners;
    private final BooleanSupplier interrupted;
    private long bytes;
    private final long total;

    ProgressInputStream(InputStream in, Object source, String name, long start, long total,
                        List<WebdavListener> listeners, BooleanSupplier interrupted) {
        super(in);
        this.source = source;
        this.name = name;
        this.bytes = start;
        this.total = total;
        this.listeners = listeners;
        this.interrupted = interrupted;
    }

    /**
     * Single-byte reads go through the counting read below, because FilterInputStream's own read()
     * would pass straight to the wrapped stream without counting or checking for an interrupt.
     */
    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (interrupted.getAsBoolean()) {
            throw new InterruptedIOException();
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            bytes += n;
            WebdavProgressEvent event = new WebdavProgressEvent(source, name, bytes, total);
            for (WebdavListener listener : listeners) {
                listener.progress(event);
            }
        }
        return n;
    }
}
