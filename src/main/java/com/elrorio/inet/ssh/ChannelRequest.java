package com.elrorio.inet.ssh;

/** What a channel asks for when it opens: its window and maximum packet size. */
public interface ChannelRequest {

    long getWindowSize();

    int getPacketSize();
}
