package com.elrorio.inet.encoding2.transport;

import com.elrorio.inet.encoding2.connection.Connection;

/** A {@link Connection} that carries a protocol. */
public interface Transport extends Connection {
}
