package com.elrorio.inet.sync;

import com.elrorio.inet.transfer.ProgressEvent;

import java.util.EventListener;

import javax.net.ssl.HandshakeCompletedEvent;

/**
 * Told what an FTPS client does: connections, commands and replies, the TLS
 * handshake, the transfers' progress and the changes made on the server.
 */
public interface ClientListener extends EventListener
{
   void connected(String host);

   void disconnected(String host);

   void commandSent(String command);

   void responseReceived(String response);

   void handshakeCompleted(HandshakeCompletedEvent event);

   void transferProgress(ProgressEvent event);

   void uploaded(String name, String dir, String path, long size);

   void downloaded(String name, String dir, String path, long size);

   void deleted(String path, String dir, boolean directory);

   void renamed(String from, String to, String dir);

   void createdDir(String path, String dir);

   void changedDir(String dir);
}
