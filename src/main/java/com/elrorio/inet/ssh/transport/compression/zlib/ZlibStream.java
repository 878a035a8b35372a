package com.elrorio.inet.ssh.transport.compression.zlib;

import com.jcraft.jzlib.ZStream;

/** The zlib stream of jzlib. */
@SuppressWarnings("deprecation")
class ZlibStream extends ZStream {
}
