package com.elrorio.inet.encoding2.transport;

/** A {@link Transport} over a socket-like stream. */
public interface SocketAdapter extends Transport {
}
