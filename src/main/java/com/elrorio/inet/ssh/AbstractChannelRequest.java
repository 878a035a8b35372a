/*
 * Holds the flow-control window size and maximum packet size that a channel request reports. Both
 * values are checked against a lower bound of zero when constructed.
 */
package com.elrorio.inet.ssh;

import com.elrorio.util.Assertions;

public abstract class AbstractChannelRequest implements ChannelRequest {

    protected long windowSize;
    protected int packetSize;

    private static final String[] strings = {"".intern(), "".intern()};

    protected AbstractChannelRequest(long windowSize, int packetSize) {
        Assertions.checkLowerBound(windowSize, 0L, strings[0]);
        this.windowSize = windowSize;
        Assertions.checkLowerBound(packetSize, 0L, strings[1]);
        this.packetSize = packetSize;
    }

    protected AbstractChannelRequest() {
        // The defaults are a window of 2 * 1024 * 1024 = 2,097,152 and a packet size of 32 * 1024
        // = 32,768.
        this(2 * 1024 * 1024, 32 * 1024);
    }

    public long getWindowSize() {
        return windowSize;
    }

    public int getPacketSize() {
        return packetSize;
    }
}
