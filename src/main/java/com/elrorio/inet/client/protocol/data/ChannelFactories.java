package com.elrorio.inet.client.protocol.data;

/**
 * The data-channel factories.
 */
public final class ChannelFactories {

    private ChannelFactories() {
    }

    /**
     * @return UDP data channels.
     */
    public static ChannelFactory standard() {
        return (control, timeout) -> new DataChannel(timeout.toMillis());
    }
}
