package com.elrorio.inet.client.protocol.codec;

import com.elrorio.inet.client.protocol.message.Message;
import com.elrorio.io.crypto.StreamLoader;

/**
 * The message codec of the control connection.
 */
public final class Codecs {

    private Codecs() {
    }

    public static StreamLoader<Message> create(MessageSerializer serializer) {
        return serializer::read;
    }
}
