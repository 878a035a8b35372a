/*
 * Decides for each file whether it passes; NameFilter, for example, rejects one exact filename.
 */
package com.elrorio.inet.filesystem;

public interface RemoteFileFilter {

    boolean accept(RemoteFile file);
}
