/*
 * Works across two threads. execute loops in the caller's thread and writes completed chunks from
 * a bounded queue to the output. onReply takes each incoming packet, records the time and sender,
 * and dispatches it through accept to the on* handlers. Those handlers fill the SequencedBuffer
 * and move chunks into the queue. The flags the handlers set are volatile so the loop sees them.
 * execute registers the session before sending Ready and unregisters it in its finally block on
 * every exit.
 */
package com.elrorio.inet.fetch;

import com.elrorio.inet.fetch.transfer.protocol.session.messages.Ack;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Cancellable;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Data;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Failure;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Handler2;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Packet;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Probe;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Ready;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Replyable;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Stop;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Sync;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Wait;
import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The receiving side of a data-channel session, the counterpart of {@link TransferSession}:
 * acknowledges complete chunks, asks again for missing segments, writes the chunks in order to
 * its output and, once the sender has seen every chunk acknowledged, closes the output and stops.
 */
public class ReceiveSession implements Session, Handler2, Replyable, Cancellable {

    /**
     * Empty payload for the Data packets that ask the sender again for a missing segment.
     */
    private static final byte[] NONE = new byte[0];
    /**
     * The loop wakes at least this often to check for failure, cancellation, the timeout and the
     * end condition.
     */
    private static final long POLL_MILLIS = 20L;

    private final int id;
    private final OutputStream output;
    private final SessionRegistry registry;
    private final SequencedBuffer buffer;
    /**
     * Bounded by window, the same number that sizes the buffer.
     */
    private final BlockingQueue<Segment> queue;
    private final long timeout;

    private volatile InetSocketAddress remoteAddress;
    private volatile boolean ending;
    private volatile boolean cancelled;
    private volatile IOException failure;
    /**
     * Refreshed on every packet; execute gives up with InterruptedIOException once timeout passes
     * with nothing heard.
     */
    private volatile long lastHeard;

    public ReceiveSession(int id, OutputStream output, InetSocketAddress remoteAddress, SessionRegistry registry,
                          int window, long timeout) {
        this.id = id;
        this.output = output;
        this.remoteAddress = remoteAddress;
        this.registry = registry;
        this.buffer = new SequencedBuffer(window);
        this.queue = new ArrayBlockingQueue<Segment>(window);
        this.timeout = timeout;
    }

    public int getId() {
        return id;
    }

    public void execute(ProgressListener listener) throws IOException {
        // Registered before Ready goes out, so that packets answering it can reach this session.
        registry.register(id, this);
        lastHeard = Timeouts.now();
        send(new Ready(id));
        long count = 0;
        try {
            while (true) {
                Segment segment = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (segment != null) {
                    segment.writeTo(output);
                    count += segment.size();
                    // drainTo runs again after each write, because taking the segment has just
                    // freed a slot in the queue.
                    buffer.drainTo(queue);
                    listener.onTransfer(this, count);
                    continue;
                }
                // These checks run only when the poll found nothing, so waiting data is written
                // first; a peer failure is rethrown before cancellation or the timeout is
                // reported.
                if (failure != null) {
                    throw failure;
                }
                if (cancelled || Timeouts.expired(lastHeard + timeout)) {
                    throw new InterruptedIOException();
                }
                // ending is set by a Probe that found the buffer empty; the loop still leaves only
                // once the queue is also empty, so no chunk is left unwritten.
                if (ending && queue.isEmpty()) {
                    break;
                }
            }
            // The output is closed before Stop is sent, so Stop goes out only after every byte was
            // written and the close succeeded.
            output.close();
            send(new Stop(id));
        } catch (Throwable e) {
            // Every failure, including timeout and cancellation, is reported to the peer with
            // Failure; the output is then closed quietly and the error rethrown as an IOException.
            send(new Failure(id));
            IoUtils.closeQuietly(output);
            throw IoUtils.toIOException(e);
        } finally {
            registry.unregister(id);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void onReply(Packet packet) {
        lastHeard = Timeouts.now();
        remoteAddress = packet.sourceAddress;
        packet.accept(this);
    }

    public void onData(Data data) {
        // A chunk already passed on: the earlier Ack may have been lost, so it is acknowledged
        // again and the data is dropped.
        if (buffer.hasPassed(data.id)) {
            send(new Ack(id, data.id));
            return;
        }
        // Data outside the window is dropped without an Ack; the sender resends the chunk when no
        // acknowledgement arrives in time.
        if (!buffer.isInWindow(data.id)) {
            return;
        }
        Segment segment = buffer.getSegment(data.id);
        if (segment == null) {
            segment = new Segment(data.id, data.count);
            buffer.add(segment);
        }
        segment.put(data.offset, data.data);
        if (segment.isComplete()) {
            buffer.drainTo(queue);
            send(new Ack(id, data.id));
        } else if (data.offset == data.count - 1) {
            for (int missing : segment.missing()) {
                send(new Data(id, data.id, missing, data.count, NONE));
            }
        }
    }

    public void onWait(Wait wait) {
        // Answers a Wait by echoing its time back in a Sync.
        send(new Sync(id, wait.time));
    }

    public void onProbe(Probe probe) {
        // A probe forces a drain; if the buffer is then empty, execute may finish once the queue
        // has been written out.
        buffer.drainTo(queue);
        if (buffer.isEmpty()) {
            ending = true;
        }
    }

    public void onError(Failure failure) {
        // Only the fact of failure is kept; execute throws it at its next idle poll.
        this.failure = new IOException();
    }

    public void onStop(Stop stop) {
        // A Stop from the peer ends the loop as a cancellation, so execute throws
        // InterruptedIOException and answers with Failure.
        cancelled = true;
    }

    private void send(Packet packet) {
        try {
            // Packets go to the address last heard from, which onReply updates, so replies follow
            // the peer if its address changes.
            packet.targetAddress = remoteAddress;
            registry.send(packet);
        } catch (Exception e) {
            // a lost packet is asked for again
        }
    }
}
