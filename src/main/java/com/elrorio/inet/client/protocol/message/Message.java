/*
 * Base of every control-protocol message: writeTo Java-serializes the object into a memory buffer
 * first, so its byte count is known, then writes that count as a 4-byte big-endian int followed by
 * the bytes.
 */
package com.elrorio.inet.client.protocol.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A message of the control protocol. On the wire: its length, then its serialized form.
 */
public abstract class Message implements Serializable {

    public static boolean debugFlag;

    public void writeTo(OutputStream output) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(bytes);
        objects.writeObject(this);
        // Closing before size() flushes the object stream's buffered bytes into the array; without
        // it the written length could come up short.
        objects.close();
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();
    }
}
