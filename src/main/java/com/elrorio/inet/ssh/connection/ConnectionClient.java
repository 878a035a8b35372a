/*
 * Multiplexes byte-stream channels over one transport. openSubsystem opens a session channel,
 * waits for its confirmation and for the answer to a subsystem request, and returns the channel as
 * a SocketAdapter. There is no reader thread: whoever waits calls pump, which takes one message
 * and updates whichever channel it names, so one stream's read can queue data for another. Every
 * pump call runs under the ConnectionClient monitor, which the streams lock too.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.encoding2.transport.SocketAdapter;
import com.elrorio.inet.ssh.ChannelRequest;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The SSH connection layer (RFC 4254) over an authenticated transport: session channels with a subsystem.
 * Messages are read when a channel waits for data or window space.
 */
public class ConnectionClient {

    private final TransportClient transport;
    private final ConnectionConfiguration configuration;
    /**
     * Channels by local id; only Channel.close removes one.
     */
    private final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
    private int nextId;

    public ConnectionClient(TransportClient transport, ConnectionConfiguration configuration) {
        this.transport = transport;
        this.configuration = configuration;
    }

    /** Opens a session channel and starts the named subsystem on it. */
    public synchronized SocketAdapter openSubsystem(String name, ChannelRequest request) throws IOException {
        // The channel is registered before CHANNEL_OPEN (90) is sent, so pump can find it when the
        // confirmation arrives.
        Channel c = new Channel(nextId++, request);
        channels.put(c.id, c);
        send(90, "session", c.id, (int) request.getWindowSize(), request.getPacketSize());
        // remoteId stays -1 until OPEN_CONFIRMATION (91); OPEN_FAILURE (92) sets closed instead,
        // ending the wait.
        while (c.remoteId < 0 && !c.closed) {
            pump();
        }
        if (c.closed) {
            throw new IOException(name);
        }
        // CHANNEL_REQUEST fields: the server's channel id, the request type, want-reply true so
        // the server answers, and the subsystem name.
        send(98, c.remoteId, "subsystem", true, name);
        while (c.requestResult == 0 && !c.closed) {
            pump();
        }
        // Only SUCCESS (99) counts; FAILURE (100), or 0 left when the channel closed, closes it
        // and throws with the subsystem name as message.
        if (c.requestResult != 99) {
            c.close();
            throw new IOException(name);
        }
        return c;
    }

    /**
     * Closes only the transport; no channel is sent CLOSE or marked closed.
     */
    public void close() {
        transport.close();
    }

    public boolean isClosed() {
        return transport.isClosed();
    }

    /**
     * Encodes each field by its runtime type: Integer as uint32, String as a UTF-8 SSH string,
     * Boolean as one byte 1 or 0, and anything else is cast to byte[] and written as an SSH
     * string. For example, send(97, 5) gives the payload 00 00 00 05.
     */
    private void send(int type, Object... fields) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof Integer) {
                SshUint32.writeIntTo((Integer) f, bos);
            } else if (f instanceof String) {
                SshString.writeValue((String) f, "UTF-8", bos);
            } else if (f instanceof Boolean) {
                bos.write((Boolean) f ? 1 : 0);
            } else {
                SshString.writeValue((byte[]) f, bos);
            }
        }
        transport.sendMessage(new SshMsgUnknown(type, bos.toByteArray()));
    }

    /** Reads and handles one message. */
    private void pump() throws IOException {
        Message m = transport.receiveMessage();
        // Messages of other classes are dropped unread.
        if (!(m instanceof SshMsgUnknown)) {
            return;
        }
        InputStream in = new ByteArrayInputStream(((SshMsgUnknown) m).getData());
        int type = m.getType();
        // GLOBAL_REQUEST (80): the name is skipped, and REQUEST_FAILURE (82) is sent when
        // want-reply is set, so every global request is refused.
        if (type == 80) {
            SshString.readValue(in);
            if (in.read() != 0) {
                send(82);
            }
            return;
        }
        // Only channel messages 91 to 100 go further; each begins with the recipient id, which is
        // our local id.
        if (type < 91 || type > 100) {
            return;
        }
        Channel c = channels.get(SshUint32.readIntFrom(in));
        if (c == null) {
            return;
        }
        switch (type) {
            case 91:
                // OPEN_CONFIRMATION carries the server's channel id, its initial window and its
                // maximum packet size.
                c.remoteId = SshUint32.readIntFrom(in);
                c.remoteWindow = SshUint32.readLongFrom(in);
                c.remotePacket = SshUint32.readIntFrom(in);
                break;
            case 92:
                c.eof = c.closed = true;
                break;
            case 93:
                // A writer waiting on a zero window resumes once this adds space.
                c.remoteWindow += SshUint32.readLongFrom(in);
                break;
            case 94:
                byte[] data = SshString.readValue(in);
                c.data.add(data);
                // Received data uses up the window the peer may fill; the reader restores it once
                // it falls below half.
                c.localWindow -= data.length;
                break;
            case 96:
                c.eof = true;
                break;
            case 97:
                c.eof = true;
                // close answers the server's CLOSE with our own and drops the channel from the
                // map.
                c.close();
                break;
            case 98:
                SshString.readValue(in);
                // Channel requests from the server are refused with CHANNEL_FAILURE when a reply
                // is asked for.
                if (in.read() != 0) {
                    send(100, c.remoteId);
                }
                break;
            case 99:
            case 100:
                c.requestResult = type;
                break;
            // Types such as 95, extended data, land here and are ignored.
            default:
                break;
        }
    }

    /** A session channel, as a byte stream. */
    private class Channel implements SocketAdapter {

        final int id;
        /**
         * Initial local window, the level read restores localWindow to.
         */
        final long window;
        int remoteId = -1;
        long remoteWindow;
        int remotePacket;
        long localWindow;
        int requestResult;
        boolean eof, closed;
        final ArrayDeque<byte[]> data = new ArrayDeque<byte[]>();
        int offset;

        Channel(int id, ChannelRequest request) {
            this.id = id;
            this.window = localWindow = request.getWindowSize();
        }

        private final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                // Masks to 0..255, so a byte 0xff is not mistaken for the -1 end of stream.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (ConnectionClient.this) {
                    // Pumps until data is queued or EOF or CLOSE arrives; data queued before EOF
                    // is still returned first.
                    while (data.isEmpty() && !eof) {
                        pump();
                    }
                    if (data.isEmpty()) {
                        return -1;
                    }
                    byte[] head = data.peek();
                    // One call never spans two received arrays: a 10-byte head at offset 6 with
                    // len 100 yields 4 bytes.
                    int n = Math.min(len, head.length - offset);
                    System.arraycopy(head, offset, b, off, n);
                    offset += n;
                    if (offset == head.length) {
                        data.poll();
                        offset = 0;
                    }
                    // With a 65536-byte window, after 40000 bytes arrive localWindow is 25536,
                    // below 32768, so a WINDOW_ADJUST of 40000 is sent and localWindow returns to
                    // 65536.
                    if (localWindow < window / 2 && !closed) {
                        send(93, remoteId, (int) (window - localWindow));
                        localWindow = window;
                    }
                    return n;
                }
            }
        };

        private final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (ConnectionClient.this) {
                    while (len > 0) {
                        while (remoteWindow == 0 && !closed) {
                            pump();
                        }
                        if (closed) {
                            throw new EOFException();
                        }
                        // Each chunk fits both the server's window and its packet size. With len
                        // 50000, window 32768 and packet 16384, two 16384-byte chunks go out, and
                        // then the loop pumps until WINDOW_ADJUST arrives.
                        int n = (int) Math.min(len, Math.min(remoteWindow, remotePacket));
                        byte[] chunk = new byte[n];
                        System.arraycopy(b, off, chunk, 0, n);
                        send(94, remoteId, chunk);
                        remoteWindow -= n;
                        off += n;
                        len -= n;
                    }
                }
            }
        };

        public InputStream getInputStream() {
            return input;
        }

        public OutputStream getOutputStream() {
            return output;
        }

        public void close() {
            synchronized (ConnectionClient.this) {
                // Only the first call sends CHANNEL_CLOSE (97) and removes the channel; later
                // calls return at once.
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    send(97, remoteId);
                } catch (IOException e) {
                    // the transport is gone already
                }
                channels.remove(id);
            }
        }

        public boolean isClosed() {
            return closed;
        }
    }
}
