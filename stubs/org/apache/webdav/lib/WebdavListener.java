/*
 * Stand-in: the listener the project registers on the WebDAV library for transfer progress. The published
 * slide-webdavlib 2.1 jar has no such type; com.elrorio.stubs.webdav.WebdavResource and PutMethod call it.
 */
package org.apache.webdav.lib;

public interface WebdavListener {

    void progress(WebdavProgressEvent event);
}
