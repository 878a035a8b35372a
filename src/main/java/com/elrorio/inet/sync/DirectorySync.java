package com.elrorio.inet.sync;

/**
 * Told when a server-to-server action fails on one of its two sessions.
 */
interface DirectorySync
{
   void notifyError(RemoteSession source, RemoteSession target, String path, Exception ex);
}
