/*
 * Runs the protocol's control connection over a socket wrapped by a ConnectionProtector. The
 * constructor sends the client's version as an int and reads the server's lower and upper bounds.
 * It throws ValueRangeException when the version falls outside them, and closes the plain socket
 * on any IOException. After that, execute writes a request and reads its answer, send writes
 * without reading, and acquire reads an unprompted message for release to check. These three lock
 * the connection, so one exchange finishes before the next starts. Answers are decoded by the
 * injected codec.
 */
package com.elrorio.inet.client.protocol;

import com.elrorio.inet.client.OperationException;
import com.elrorio.inet.client.ValueRangeException;
import com.elrorio.inet.client.protocol.message.ErrorResponse;
import com.elrorio.inet.client.protocol.message.Message;
import com.elrorio.inet.client.protocol.message.Request;
import com.elrorio.inet.client.protocol.message.StatusResponse;
import com.elrorio.inet.client.protocol.message.TaskStatus;
import com.elrorio.inet.client.protocol.messages.ErrorCode;
import com.elrorio.io.crypto.StreamLoader;
import com.elrorio.util.IoUtils;
import com.elrorio.util.net.protection.ConnectionProtector;
import com.elrorio.util.net.socket.NetConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's control connection: protects the socket, agrees the protocol version (the server
 * answers with the range it speaks) and exchanges requests and answers.
 */
public class ProtocolConnection {

    /** An end point of the control connection; the data channel uses the same address. */
    public record Endpoint(InetSocketAddress getAddress) {
    }

    /**
     * The protected socket returned by the protector; close shuts it and the endpoint methods read
     * its addresses.
     */
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    private final StreamLoader<Message> codec;
    private final Logger logger;

    public ProtocolConnection(int version, NetConnection connection, StreamLoader<Message> codec,
                              ConnectionProtector protector, Logger logger) throws IOException {
        this.codec = codec;
        this.logger = logger;
        Socket plain = connection.getSocket();
        try {
            socket = protector.protect(plain);
            input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());
            DataOutputStream out = new DataOutputStream(output);
            out.writeInt(version);
            // The flush is needed because the buffered stream would otherwise hold the version
            // while the read below waits for the server's reply.
            out.flush();
            DataInputStream in = new DataInputStream(input);
            int lower = in.readInt();
            int upper = in.readInt();
            // For example, version 3 against bounds 2..4 passes, while against bounds 1..2 it
            // throws.
            if (version < lower || version > upper) {
                throw new ValueRangeException(lower, upper);
            }
        } catch (IOException e) {
            // The plain socket is closed because protect may have failed before any protected
            // socket existed.
            IoUtils.closeQuietly(plain);
            throw e;
        }
    }

    /**
     * Sends a request and reads its answer.
     *
     * @throws OperationException when the server refuses or fails it.
     */
    public synchronized Message execute(Request request) throws IOException {
        log(request);
        request.writeTo(output);
        // The request and its answer share one lock, so a concurrent caller cannot read an answer
        // meant for another.
        Message answer = codec.load(input);
        log(answer);
        return checked(answer);
    }

    /**
     * Sends a message that is not answered; a failure is only logged.
     */
    public synchronized void send(Message message) {
        try {
            log(message);
            message.writeTo(output);
        } catch (IOException e) {
            logger.log(Level.FINE, "", e);
        }
    }

    /**
     * Reads the message the server sends by itself when a transfer ends.
     */
    public synchronized Message acquire() throws IOException {
        // The message is returned unchecked; passing it to release turns an ErrorResponse or a
        // FAILED status into an exception.
        Message message = codec.load(input);
        log(message);
        return message;
    }

    /**
     * Checks a message read by {@link #acquire}.
     */
    public void release(Message message) throws IOException {
        checked(message);
        // An ErrorResponse throws first, with its own code and text. A FAILED status throws with
        // ErrorCode.FAILED and an empty message.
        if (message instanceof StatusResponse && ((StatusResponse) message).status == TaskStatus.FAILED) {
            throw new OperationException(ErrorCode.FAILED, "");
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public Endpoint remoteEndpoint() {
        return new Endpoint((InetSocketAddress) socket.getRemoteSocketAddress());
    }

    public Endpoint localEndpoint() {
        return new Endpoint((InetSocketAddress) socket.getLocalSocketAddress());
    }

    public void close() {
        IoUtils.closeQuietly(socket);
    }

    /**
     * Every message other than an ErrorResponse is returned as it is.
     */
    private static Message checked(Message answer) throws OperationException {
        if (answer instanceof ErrorResponse) {
            ErrorResponse error = (ErrorResponse) answer;
            throw new OperationException(error.code, error.text);
        }
        return answer;
    }

    private void log(Message message) {
        // Only the class name is logged, and only when FINE is enabled, so no field of a message
        // reaches the log.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(message.getClass().getSimpleName());
        }
    }
}
