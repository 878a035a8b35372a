/*
 * Stand-in: slide-webdavlib 2.1's WebdavResource with the members the project calls that the published jar lacks:
 * progress listeners, ranged GET and PUT (Range / Content-Range) for resuming, a GET stream from an offset,
 * interrupt(), and the session's HTTP client. PROPFIND, MKCOL, MOVE, DELETE and plain PUT stay the jar's;
 * the HTTP work is done by commons-httpclient 3.1. The jar names a child after the last segment of its href,
 * so a collection's href is handed on without its closing slash.
 */
package com.elrorio.stubs.webdav;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavListener;

public class WebdavResource extends org.apache.webdav.lib.WebdavResource {

    private final List<WebdavListener> listeners = new CopyOnWriteArrayList<WebdavListener>();
    private volatile boolean interrupted;
    private volatile HttpMethod current;

    public WebdavResource(HttpURL url) throws IOException {
        super(url);
    }

    protected WebdavResource(HttpClient client) {
        super(client);
    }

    /**
     * Children built by the jar's listing come through here, so each one is this stub's type; the
     * cast in listWebdavResources and in WebdavResources depends on that.
     */
    @Override
    protected org.apache.webdav.lib.WebdavResource createWebdavResource(HttpClient client) {
        return new WebdavResource(client);
    }

    @Override
    protected void setWebdavProperties(Enumeration responses) throws IOException {
        Vector<ResponseEntity> trimmed = new Vector<ResponseEntity>();
        while (responses.hasMoreElements()) {
            trimmed.add(new Response((ResponseEntity) responses.nextElement()));
        }
        super.setWebdavProperties(trimmed.elements());
    }

    @Override
    public WebdavResources getChildResources() throws IOException {
        return new WebdavResources(super.getChildResources());
    }

    @Override
    public WebdavResource[] listWebdavResources() throws IOException {
        org.apache.webdav.lib.WebdavResource[] all = super.listWebdavResources();
        return Arrays.copyOf(all, all.length, WebdavResource[].class);
    }

    public void addWebdavListener(WebdavListener listener) {
        listeners.add(listener);
    }

    public void removeWebdavListener(WebdavListener listener) {
        listeners.remove(listener);
    }

    /** Stops the GET or PUT under way. */
    public void interrupt() {
        interrupted = true;
        HttpMethod method = current;
        if (method != null) {
            method.abort();
        }
    }

    /** The HTTP client of this resource's session. */
    public HttpClient retrieveSessionInstance() throws IOException {
        setClient();
        return client;
    }

    @Override
    public boolean getMethod(String path, File file) throws IOException {
        return getMethod(path, file, 0L, -1L, -1L);
    }

    /** GETs bytes offset..end (end -1: to the end) of path into file at the same position. */
    public boolean getMethod(String path, File file, long offset, long end, long length) throws IOException {
        GetMethod method = start(new GetMethod(URIUtil.encodePathQuery(path)), offset, end);
        try {
            if (!execute(method)) {
                return false;
            }
            // A server that ignores Range answers 200 with the whole body, so writing then starts
            // at 0 and the file is cut back to 0 rather than kept up to offset.
            long position = method.getStatusCode() == 206 ? offset : 0L;
            long total = length >= 0 ? length : position + method.getResponseContentLength();
            try (InputStream in = progress(method.getResponseBodyAsStream(), file.getName(), position, total);
                 RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(position);
                out.seek(position);
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } finally {
            method.releaseConnection();
            current = null;
        }
    }

    /** The content of path from offset on; closing the stream frees the connection. */
    public InputStream getMethodData(String path, long offset) throws IOException {
        GetMethod method = start(new GetMethod(URIUtil.encodePathQuery(path)), offset, -1L);
        if (!execute(method)) {
            method.releaseConnection();
            throw new IOException(method.getStatusLine().toString());
        }
        InputStream in = method.getResponseBodyAsStream();
        if (method.getStatusCode() != 206) {
            in.skipNBytes(offset);
        }
        return in;
    }

    /** PUTs bytes offset..end of file as that part of path, whose whole size is length. */
    public boolean putMethod(String path, File file, long offset, long end, long length) throws IOException {
        PutMethod method = new PutMethod(URIUtil.encodePathQuery(path));
        method.setRequestHeader("Content-Range", "bytes " + offset + "-" + end + "/" + length);
        try (InputStream in = new FileInputStream(file)) {
            in.skipNBytes(offset);
            method.setRequestEntity(new InputStreamRequestEntity(progress(in, file.getName(), offset, length),
                                                                 end - offset + 1));
            return execute(start(method, 0L, -1L));
        } finally {
            method.releaseConnection();
            current = null;
        }
    }

    private <M extends HttpMethod> M start(M method, long offset, long end) throws IOException {
        setClient();
        interrupted = false;
        if (offset > 0 || end >= 0) {
            method.setRequestHeader("Range", "bytes=" + offset + "-" + (end < 0 ? "" : Long.toString(end)));
        }
        generateTransactionHeader(method);
        current = method;
        return method;
    }

    private boolean execute(HttpMethod method) throws IOException {
        int status = client.executeMethod(method);
        setStatusCode(status);
        return status >= 200 && status < 300;
    }

    private InputStream progress(InputStream in, String name, long start, long total) {
        return new ProgressInputStream(in, this, name, start, total, listeners, () -> interrupted);
    }

    private static class Response implements ResponseEntity {

        private final ResponseEntity response;

        Response(ResponseEntity response) {
            this.response = response;
        }

        public String getHref() {
            String href = response.getHref();
            return href.length() > 1 && href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
        }

        public int getStatusCode() {
            return response.getStatusCode();
        }

        public Enumeration getProperties() {
            return response.getProperties();
        }

        public Enumeration getHistories() {
            return response.getHistories();
        }

        public Enumeration getWorkspaces() {
            return response.getWorkspaces();
        }
    }
}
