package com.elrorio.inet.ftp;

import java.util.EventListener;
import java.util.EventObject;

/** Receives the connect, progress and disconnect events of an HTTP request. */
public interface TransferListener extends EventListener {
   void handleEvent(EventObject event);
}
