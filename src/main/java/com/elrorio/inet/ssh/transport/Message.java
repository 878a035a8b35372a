/*
 * Base type for transport messages, holding a numeric type code and an id. Reading goes through
 * readFrom, which finds by reflection a public static method on the given message class whose
 * single parameter is an InputStream and calls it with the supplied source. Writing goes the other
 * way: writeTo emits the type code through either an OutputStream or an SshWriter.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.util.Assertions;
import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public abstract class Message {

    private static final String readMethodName = decode("");
    /**
     * A reader must declare exactly this parameter list; Arrays.equals rejects a method taking a
     * subtype or an extra parameter.
     */
    private static final Class[] readParamTypes = {InputStream.class};

    protected final int type;
    /**
     * Starts at 0 until setId is called.
     */
    protected long id = 0L;

    public static boolean traceEnabled = false;

    // Restores obfuscated text with a repeating five-character XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static Message readFrom(InputStream in, Class messageClass) throws TransportException {
        try {
            Method readMethod = readMethod(messageClass);
            // The receiver is null because only static methods are matched.
            return (Message)readMethod.invoke(null, in);
        } catch (InvocationTargetException e) {
            // The reader's own exception is unwrapped so callers see it as the cause; a
            // non-Exception target such as an Error stays inside the InvocationTargetException.
            Throwable te = e.getTargetException();
            throw new TransportException(te instanceof Exception ? (Exception)te : e);
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    public static Message readFrom(SshReader in, Class messageClass) throws TransportException {
        try {
            Method readMethod = readMethod(messageClass);
            return (Message)readMethod.invoke(null, in);
        } catch (InvocationTargetException e) {
            Throwable te = e.getTargetException();
            throw new TransportException(te instanceof Exception ? (Exception)te : e);
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    // the public static reader that takes the stream
    private static Method readMethod(Class messageClass) throws NoSuchMethodException {
        // getMethods returns only public methods, inherited ones included; the name is not
        // checked, so the first static match wins.
        for (Method m : messageClass.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), readParamTypes)) {
                return m;
            }
        }
        // The exception message is the class name, which shows which message type lacks a reader.
        throw new NoSuchMethodException(messageClass.getName());
    }

    protected Message(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void writeTo(OutputStream out) throws IOException {
        Assertions.notNull(out);
        // Only the type code is written here.
        SshByte.writeIntTo(type, out);
    }

    public void writeTo(SshWriter out) throws IOException {
        Assertions.notNull(out);
        // Same as the stream variant, but the type goes out as a single byte through the writer.
        out.writeByte(type);
    }

}
