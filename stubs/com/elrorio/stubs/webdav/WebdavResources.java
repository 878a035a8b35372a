/*
 * Stand-in: slide-webdavlib 2.1's WebdavResources, holding this stub's WebdavResource type, so that the
 * project's calls to getResource get the extended resource.
 */
package com.elrorio.stubs.webdav;

import java.util.Enumeration;

public class WebdavResources extends org.apache.webdav.lib.WebdavResources {

    WebdavResources(org.apache.webdav.lib.WebdavResources resources) {
        for (Enumeration e = resources.getResources(); e.hasMoreElements(); ) {
            addResource((WebdavResource) e.nextElement());
        }
    }

    @Override
    public WebdavResource getResource(String name) {
        return (WebdavResource) super.getResource(name);
    }
}
