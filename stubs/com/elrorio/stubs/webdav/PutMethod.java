/*
 * Stand-in: commons-httpclient 3.1's PUT method with the two members the project calls that the published jar
 * lacks, a progress listener on the request body and interrupt(). The request itself is sent by the jar.
 * A header given without a name (the project's header names are hidden strings) is not sent.
 */
package com.elrorio.stubs.webdav;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.webdav.lib.WebdavListener;

public class PutMethod extends org.apache.commons.httpclient.methods.PutMethod {

    private final List<WebdavListener> listeners = new CopyOnWriteArrayList<WebdavListener>();
    private volatile boolean interrupted;

    public PutMethod(String uri) {
        super(uri);
    }

    public void addProgressListener(WebdavListener listener) {
        listeners.add(listener);
    }

    /** Stops the request: the body stops being read and the connection is dropped. */
    public void interrupt() {
        interrupted = true;
        abort();
    }

    @Override
    public void setRequestHeader(String name, String value) {
        if (!name.isEmpty()) {
            super.setRequestHeader(name, value);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setRequestBody(InputStream body) {
        super.setRequestBody(new ProgressInputStream(body, this, getPath(), 0L, -1L, listeners, () -> interrupted));
    }
}
