/*
 * Decodes one framed message: a four-byte length, then that many bytes of Java serialization
 * holding the Message.
 */
package com.elrorio.inet.client.protocol.codec;

import com.elrorio.inet.client.protocol.message.Message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Reads one message as {@link Message#writeTo} wrote it, accepting only the protocol's own
 * classes and the JDK types they hold.
 */
public class MessageSerializer {

    /**
     * Patterns are checked left to right. The protocol packages, java.lang types, ArrayList and
     * Enum pass, and the trailing !* rejects every other class.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "com.elrorio.inet.client.protocol.**;java.lang.*;java.util.ArrayList;java.lang.Enum;!*");

    public Message read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            objects.setObjectInputFilter(FILTER);
            return (Message) objects.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
