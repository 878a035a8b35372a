/*
 * Runs one outbound transfer: execute registers the session, waits until the remote side signals
 * ready or the session is cancelled, starts the reader, and then loops. Each pass pulls chunks
 * into a window, sends their packets and checks deadlines, and ends with Probe packets until the
 * session closes or fails. Replies arrive on another path through onReply, which keeps only
 * packets from the same host, adopts their full source address, clears the deadline and hands them
 * to packet.accept with this session as handler. The two paths share state through volatile
 * fields. On any error a Failure packet is sent and the error is rethrown as IOException, while
 * unregistering and stopping the reader always run.
 */
package com.elrorio.inet.fetch;

import com.elrorio.inet.fetch.transfer.protocol.session.messages.Acknowledgeable;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Cancellable;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Closeable2;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Data;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Ack;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Failure;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Handler2;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Packet;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Payload;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Probe;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Ready;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Replyable;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Stop;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Sync;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Timed;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Wait;
import com.elrorio.util.Duration;
import com.elrorio.util.IoUtils;
import com.elrorio.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the lifecycle of a single transfer session.
 *
 * Waits for the remote side, sends chunks read from the input stream,
 * processes acknowledgements and releases resources upon completion or error.
 */
public class TransferSession implements Session, Handler2, Cancellable, Timed, Acknowledgeable, Replyable, Closeable2 {

	/**
	 * Length of each pause between deadline checks while waiting for the remote side to become
	 * ready.
	 */
	private static final Duration CONNECT_TIMEOUT = Duration.of(5_000);
	/**
	 * Starting value of baseTime, which sets the sleep between probes and is passed to
	 * createPacket.
	 */
	private static final Duration RETRY_DELAY = Duration.of(1_000);

	/**
	 * Progress is reported once every this many counted packets, or sooner when a chunk turns
	 * last.
	 */
	private static final int MAX_BATCH = 100;

	private final int id;
	private volatile InetSocketAddress remoteAddress;

	private final SessionRegistry registry;

	private final Reader2 reader;
	private final Window2 window;

	private final Duration timeout;
	private final Clock clock;
	private final Logger logger;

	/**
	 * Starts as the inverse of the constructor's closing argument; the closing field itself starts
	 * false.
	 */
	private volatile boolean running;
	private volatile boolean closing;
	private volatile IOException failure;

	private volatile long baseTime;
	private volatile long currentTime;
	/**
	 * Null means no deadline is armed, and every accepted reply resets it to null.
	 */
	private volatile Long deadline;
	private volatile long bytesAcked;

	private ProgressListener progressListener;

	/**
	 * packetCount and byteCount are changed only in afterChunk and read by notifyProgress.
	 */
	private long packetCount;
	private long byteCount;

	private Chunk currentChunk;

	/**
	 * Starts at 0, so the first checkDeadline call is expected to send a Wait right away.
	 */
	private long nextWait;

	/**
	 * Set once the reader returns no more chunks; after that no new chunk is read.
	 */
	private boolean finished;


	public TransferSession(int id,
            InputStream inputStream,
            InetSocketAddress remoteAddress,
            SessionRegistry registry,
            int segmentSize,
            int batchSize,
            int maxRetries,
            int windowSize,
            Duration timeout,
            Clock clock,
            boolean closing) {
		this.id = id;
		Preconditions.checkNotNull(remoteAddress);
		this.remoteAddress = remoteAddress;
		Preconditions.checkNotNull(registry);
		this.registry = registry;
		this.reader = new Reader2(this.id, inputStream, segmentSize, batchSize, maxRetries);
		this.window = new Window2(windowSize);
		Preconditions.checkNotNull(timeout);
		this.timeout = timeout;
		Preconditions.checkNotNull(clock);
		this.clock = clock;
		this.running = !closing;
		this.logger = Logger.getLogger(messages[4]);
	}

	public int getId() {
		return id;
	}

	public void execute(ProgressListener progressListener) throws IOException {
		Preconditions.checkNotNull(progressListener);
		this.progressListener = progressListener;

		// Registering happens before the wait, so a Ready reply can reach onReply and end
		// waitForConnect.
		registry.register(id, this);

		try {
			waitForConnect();

			initTimes();
			checkDeadline();
			startReader();

			pump();
			// Any remote Failure that ended pumping is raised here, before the probing phase
			// begins.
			throwIfFailed();
			finishSending();

		} catch(Throwable e) {
			// Every Throwable, including failures inside waitForConnect, notifies the remote side
			// before it is wrapped as IOException.
			logError(e);
			send(new Failure(id));
			throw IoUtils.toIOException(e);
			
		} finally {
			registry.unregister(id);
			stopReader();
		}
	}

	public void cancel() {
		this.closing = true;
	}

	public long getBytesAcked() {
		return bytesAcked;
	}

	public void onReply(Packet packet) {
		if (!isSameAddress(packet)) {
			return;
		}

		// Only the host part was compared, so a reply from a new port on the same host moves all
		// later sends to that port.
		remoteAddress = packet.sourceAddress;

		clearDeadline();
		dispatch(packet);
	}

	public void onAck(Ack ack) {
		// A null result is ignored, so bytesAcked grows only when the window actually hands back a
		// chunk for this id.
		Chunk acked = window.remove(ack.id);

		if (acked == null) {
			return;
		}

		bytesAcked += acked.size();

		notifyProgress();
	}

	public void onData(Data data) {
		Chunk chunk = window.get(data.id);

		if (chunk == null) {
			return;
		}

		chunk.write(data.offset, data.data);
	}

	public void onSync(Sync sync) {
		baseTime = Timeouts.elapsedSince(sync.time);
		clock.update(baseTime);
		currentTime = clock.now();
	}

	public void onReady(Ready ready) {
		running = true;
	}

	public void onError(Failure failure) {
		// The stored error ends the pump and probe loops through isFinished and is thrown by
		// throwIfFailed.
		this.failure = new IOException(messages[2]);
	}

	public void onStop(Stop stop) {
		cancel();
	}

	private boolean isSameAddress(Packet packet) {
		return remoteAddress.getAddress().equals(packet.sourceAddress.getAddress());
	}

	private void dispatch(Packet packet) {
		try {
			packet.accept(this);
		} catch (Exception e) {
			logReplyFailure(packet);
		}
	}

	private void waitForConnect() throws IOException {
		setDeadline();
		while (true) {
			// Polls the volatile flags set by onReady and cancel from the reply side, and sleeps
			// on each pass through checkTimeout.
			if (closing || running) {
				return;
			}
			checkTimeout();
		}
	}

	private void initTimes() {
		currentTime = clock.now();
		baseTime = RETRY_DELAY.toMillis();
	}

	private void startReader() {
		reader.start();
	}

	private void stopReader() {
		reader.stop();
	}

	private void pump() throws IOException {
		// Clears the deadline left by waitForConnect so that it does not cut pumping short.
		clearDeadline();
		while (!isFinished()) {
			// The loop returns normally when the session closes, fails, or finishes with an empty
			// window.
			if (isComplete()) {
				return;
			}
			advanceChunk();
			processChunks();
			checkDeadline();
			updateDeadline();
			Thread.yield();
		}
	}

	private void finishSending() throws IOException {
		// Probes repeat every baseTime until cancel or a failure, and updateDeadline can end the
		// loop by throwing.
		while (!isFinished()) {
			send(new Probe(id));
			Timeouts.sleep(baseTime);
			updateDeadline();
		}
	}

	private boolean isFinished() {
		return closing || failure != null;
	}

	private boolean isComplete() {
		if (!finished || !window.isEmpty()) {
			return false;
		}
		return true;
	}

	private void checkTimeout() throws IOException{
		Timeouts.sleep(CONNECT_TIMEOUT.toMillis());
		// The volatile field is copied once so the null test and the expiry test see the same
		// value.
		Long d = deadline;
		if (d != null && Timeouts.expired(d)) {
			throwInterrupted();
		}
	}

	private void advanceChunk() throws IOException {
		// hasPendingChunk decides whether to read; a null chunk marks the reader as exhausted.
		if (!hasPendingChunk()) {
			return;
		}
		currentChunk = reader.readChunk();
		if (currentChunk == null) {
			finished = true;
			return;
		}
		window.add(currentChunk);
	}

	private void processChunks() throws IOException {
		for (Chunk chunk : window) {
			processChunk(chunk);
		}
	}

	private void checkDeadline() {
		if (!Timeouts.expired(nextWait)) {
			return;
		}
		send(new Wait(id, Timeouts.now()));
		refreshWait();
	}

	private void updateDeadline() throws IOException {
		Long d = deadline;

		// The deadline is copied before it may be armed, so a newly set deadline is first tested
		// on the next call.
		if (d == null && window.hasPending()) {
			setDeadline();
		}

		if (d == null) {
			return;
		}

		if (Timeouts.expired(d)) {
			throwInterrupted();
		}
	}

	private boolean hasPendingChunk() {
	    // A chunk is read only while input remains, the window reports room, and the current chunk
	    // is absent or last.
	    if (finished || !window.hasReady()) {
            return false;
        }
		Chunk c = currentChunk;
		return c == null || c.isLast();
	}

	private void processChunk(Chunk chunk) {
		// last is read before createPacket, because afterChunk compares it with the state after
		// sending.
		boolean last = chunk.isLast();
		Packet packet = chunk.createPacket(currentTime, baseTime);
		// A null packet means the chunk has nothing to send on this pass.
		if (packet == null) {
			return;
		}
		send(packet);
		afterChunk(chunk, packet, last);
	}

	private void afterChunk(Chunk chunk, Packet packet, boolean last) {
		if (last) {
			return;
		}

		packetCount++;
		// Counted packets are cast to Payload, so a packet of another type here throws
		// ClassCastException.
		byteCount += ((Payload) packet).data.length;

		// With MAX_BATCH 100, packet 100 reports progress and packet 101 does not, unless its
		// chunk became last while sending.
		if (packetCount % MAX_BATCH != 0 && !chunk.isLast()) {
            return;
        }

		notifyProgress();
	}

	private void notifyProgress() {
		long base = byteCount + bytesAcked;
		// With 3000 bytes sent and 1000 acknowledged, the listener receives (3000 + 1000) / 2 =
		// 2000.
		long pct = base / 2;
		progressListener.onTransfer(this, pct);

	}

	private void send(Packet packet) {
		try {
			// The target is set on every send because onReply can replace remoteAddress at any
			// time.
			packet.targetAddress = remoteAddress;
			registry.send(packet);
		} catch (Exception e) {
			// Send errors are only logged, so send never throws to the pump, probe or error paths.
			logFailure(e);
		}
	}

	private void refreshWait(){
		// The next Wait is scheduled from the clock's peekTime each time one is sent.
		nextWait = Timeouts.after(clock.peekTime());
	}

	private void setDeadline(){
		deadline = Timeouts.after(timeout.toMillis());
	}

	private void clearDeadline(){
		deadline = null;
	}

	private void throwInterrupted() throws IOException {
		throw new InterruptedIOException(messages[5]);
	}

	private void throwIfFailed() throws IOException {
		IOException current = failure;
		if (current == null) {
			return;
		}
		throw failure;
	}

	private void logReplyFailure(Packet packet) {
		if (!logger.isLoggable(Level.FINER)) {
			return;
		}
		logger.log(Level.FINER, messages[1] + packet);
	}

	private void logFailure(Throwable e) {
		if (!logger.isLoggable(Level.FINER)) {
			return;
		}
		logger.log(Level.FINER, messages[3], e);
	}

	private void logError(Throwable e) {
		if (!logger.isLoggable(Level.WARNING)) {
			return;
		}
		logger.log(Level.WARNING, messages[0], e);
	}

	private static final String[] messages;

	// Strings are stored XOR-obfuscated with a five-byte repeating key.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 112;
				break;
			case 1:
				key = 14;
				break;
			case 2:
				key = 40;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 122;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Entries are used by index: 0 error log, 1 reply log prefix, 2 remote failure, 3 send
		// log, 4 logger name, 5 timeout.
		messages = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
			};
	}

}
