/*
 * Opens a socket, trades version lines with the server, then runs one key exchange inside the
 * constructor, so a constructed instance already has its ciphers, MACs and compression in place.
 * sendMessage and readMessage frame each message as a binary packet: a length, a padding length,
 * the payload, random padding, then a MAC over the sequence number and the cleartext packet. The
 * negotiated KeyExchange talks through this object's own sendMessage and receiveMessage. Both
 * directions share the sequence counters and block sizes, which exchangeKeys switches over after
 * NEWKEYS, and receiveMessage drops any message whose accept call on this dispatcher returns true.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.kex.KeyExchangeException;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import com.elrorio.inet.ssh.transport.messages.TransportDispatchable;
import com.elrorio.inet.ssh.transport.messages.TransportMessageDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.util.HostKeyVerifier;
import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.IoUtils;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The client side of the SSH transport (RFC 4253): version exchange, binary packets with cipher and MAC,
 * one key exchange, and the message registry.
 */
public class TransportClient implements Transport, TransportMessageDispatcher {

    private final TransportConfiguration configuration;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Maps a message type byte to the class readMessage parses it into; types not registered here
     * come back as SshMsgUnknown.
     */
    private final Map<Integer, Class> messages = new HashMap<Integer, Class>();
    private final SecureRandom random = new SecureRandom();
    private final ProtocolVersion clientVersion;
    private final ProtocolVersion serverVersion;
    /**
     * Filled in by exchangeKeys from both KEXINIT messages while the constructor runs.
     */
    private AlgorithmSuite suite;
    /**
     * The exchange hash of the key exchange, passed into every key derivation in exchangeKeys.
     */
    private byte[] sessionId;

    /**
     * Null until exchangeKeys ends; sendMessage tests sendMac, and readMessage tests decrypt and
     * decompress, to decide whether each step applies.
     */
    private Cipher encrypt, decrypt;
    private Mac sendMac, receiveMac;
    private Compression compress, decompress;
    /**
     * Packet counters fed into the MAC; they count from zero at the very first packet, before any
     * keys exist, and only their four low bytes are ever used.
     */
    private int sendSequence, receiveSequence;
    /**
     * Block size for padding and for the first read of each packet: 8 before keys exist, then the
     * cipher block size.
     */
    private int sendBlock = 8, receiveBlock = 8;

    /**
     * An IOException thrown anywhere in setup closes the socket before it is rethrown.
     */
    public TransportClient(Config conf, TransportConfiguration configuration) throws IOException {
        this.configuration = configuration;
        socket = conf.createSocket();
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            clientVersion = configuration.createProtocolVersion();
            // The version line goes out with CR LF and is flushed before the server's line is
            // read, since the buffered stream would otherwise hold it back.
            out.write((clientVersion + "\r\n").getBytes("ISO-8859-1"));
            out.flush();
            serverVersion = ProtocolVersion.parse(readVersionLine());
            // Registration must come before exchangeKeys, because readMessage needs these entries
            // to parse the KEXINIT and NEWKEYS replies.
            registerMessage(SshMsgIgnore.TYPE, SshMsgIgnore.class);
            registerMessage(SshMsgUnimplemented.TYPE, SshMsgUnimplemented.class);
            registerMessage(SshMsgServiceRequest.TYPE, SshMsgServiceRequest.class);
            registerMessage(SshMsgServiceAccept.TYPE, SshMsgServiceAccept.class);
            registerMessage(SshMsgKexInit.TYPE, SshMsgKexInit.class);
            registerMessage(SshMsgNewKeys.TYPE, SshMsgNewKeys.class);
            exchangeKeys();
        } catch (IOException e) {
            IoUtils.closeQuietly(socket);
            throw e;
        }
    }

    /**
     * Reads byte by byte up to LF and drops every CR; lines not starting with "SSH-" are skipped,
     * so text the server sends before its version is ignored, and end of stream raises
     * TransportException carrying the partial line.
     */
    private String readVersionLine() throws IOException {
        while (true) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new TransportException(line.toString("ISO-8859-1"));
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            String s = line.toString("ISO-8859-1");
            if (s.startsWith("SSH-")) {
                return s;
            }
        }
    }

    /**
     * Swaps KEXINIT, lets the negotiated KeyExchange run its own messages over this transport,
     * then swaps NEWKEYS; ciphers and MACs are installed only after both NEWKEYS are through, so
     * those two packets still travel in the old, plain state.
     */
    private void exchangeKeys() throws IOException {
        AlgorithmFactory factory = configuration.getAlgorithmFactory();
        SshMsgKexInit clientInit = factory.createKexInit();
        sendMessage(clientInit);
        Message reply = receiveMessage();
        // receiveMessage has already dropped ignored messages, so any other reply here fails the
        // exchange.
        if (!(reply instanceof SshMsgKexInit)) {
            throw new KeyExchangeException(reply.toString());
        }
        suite = new AlgorithmSuite(clientInit, (SshMsgKexInit) reply);
        KeyExchange kex = factory.createKeyExchange(suite.getKeyExchange(), this);
        KeyFormat format = factory.createKeyFormat(suite.getServerHostKeyFormat());
        // The configuration decides whether the host key signature is checked; the returned
        // KeyCreator holds the exchange hash and derives the keys.
        KeyCreator keys = kex.runClient(configuration.checkServerKeySignature(), format);
        // The exchange hash becomes the session id, which every createKey call below takes as
        // input.
        sessionId = keys.getExchangeHash();
        sendMessage(new SshMsgNewKeys());
        if (!(receiveMessage() instanceof SshMsgNewKeys)) {
            throw new KeyExchangeException("");
        }
        try {
            // Each createKey call names a letter and a byte length: 'A' and 'B' give IVs of the
            // block size, 'C' and 'D' cipher keys, and 'E' and 'F' MAC keys, with one of each pair
            // for each direction.
            int bs = AlgorithmFactory.CIPHER_BLOCK, ks = AlgorithmFactory.CIPHER_KEY, ms = AlgorithmFactory.MAC_KEY;
            encrypt = factory.createCipher(suite.getClientServerCipher(), true, keys.createKey('C', sessionId, ks), keys.createKey('A', sessionId, bs));
            decrypt = factory.createCipher(suite.getServerClientCipher(), false, keys.createKey('D', sessionId, ks), keys.createKey('B', sessionId, bs));
            sendMac = factory.createMac(suite.getClientServerMac(), keys.createKey('E', sessionId, ms));
            receiveMac = factory.createMac(suite.getServerClientMac(), keys.createKey('F', sessionId, ms));
            // From here on, packets are padded to, and first read in, the cipher block size.
            sendBlock = receiveBlock = bs;
        } catch (Exception e) {
            throw new KeyExchangeException(e);
        }
        // Compression starts only after the new keys, so every earlier packet, including the
        // NEWKEYS pair, is left uncompressed.
        compress = factory.createCompression(suite.getClientServerCompr(), Compression.COMPRESS);
        decompress = factory.createCompression(suite.getServerClientCompr(), Compression.DECOMPRESS);
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public TransportConfiguration getConfiguration() {
        return configuration;
    }

    public void registerMessage(int type, Class messageClass) {
        messages.put(type, messageClass);
    }

    /**
     * Shares the instance lock with receiveMessage, so a send waits while another thread is inside
     * receiveMessage.
     */
    public synchronized void sendMessage(Message message) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        message.writeTo(bos);
        byte[] payload = bos.toByteArray();
        if (compress != null) {
            payload = compress.update(payload);
        }
        // Makes the whole packet a multiple of the block size with at least 4 padding bytes; for
        // example, with block 8 and a 10-byte payload, 15 % 8 = 7 gives padding 1, which is raised
        // to 9, so the packet is 24 bytes.
        int padding = sendBlock - (5 + payload.length) % sendBlock;
        if (padding < 4) {
            padding += sendBlock;
        }
        // The length field counts the padding-length byte, the payload and the padding, but not
        // itself: 20 in the example above.
        byte[] packet = new byte[5 + payload.length + padding];
        int length = packet.length - 4;
        BigEndianCodec.instance.writeInt(length, packet, 0);
        packet[4] = (byte) padding;
        System.arraycopy(payload, 0, packet, 5, payload.length);
        byte[] pad = new byte[padding];
        random.nextBytes(pad);
        System.arraycopy(pad, 0, packet, 5 + payload.length, padding);
        byte[] mac = null;
        // The MAC covers the four-byte sequence number plus the whole cleartext packet and is
        // taken before encryption; sendMac and encrypt are set in the same step, so this one test
        // stands for both.
        if (sendMac != null) {
            sendMac.update(sequence(sendSequence));
            mac = sendMac.doFinal(packet);
            packet = encrypt.update(packet);
        }
        // The counter advances for every packet, keyed or not, so it stays in step with the peer's
        // count.
        sendSequence++;
        out.write(packet);
        if (mac != null) {
            out.write(mac);
        }
        out.flush();
    }

    /** The next message, skipping the ones the transport handles itself. */
    public synchronized Message receiveMessage() throws IOException {
        while (true) {
            Message message = readMessage();
            // accept calls back into this dispatcher; a true result drops the message and the loop
            // reads the next packet.
            if (!(message instanceof TransportDispatchable) || !((TransportDispatchable) message).accept(this)) {
                return message;
            }
        }
    }

    /**
     * Only the first block reveals the packet length, so it is read and decrypted on its own
     * before the rest of the packet is read.
     */
    private Message readMessage() throws IOException {
        byte[] first = new byte[receiveBlock];
        in.readFully(first);
        if (decrypt != null) {
            first = decrypt.update(first);
        }
        int length = BigEndianCodec.instance.readInt(first, 0);
        // The length must at least cover the block already read and is capped at 256 KiB; for
        // example, with a 16-byte block a length of 28 gives a 32-byte packet, of which 16 more
        // bytes are read.
        if (length < receiveBlock - 4 || length > 256 * 1024) {
            throw new TransportException(Integer.toString(length));
        }
        // copyOf keeps the decrypted first block and zero-fills the rest, which readFully then
        // overwrites.
        byte[] packet = Arrays.copyOf(first, length + 4);
        in.readFully(packet, receiveBlock, packet.length - receiveBlock);
        if (decrypt != null) {
            // Cipher.update can return null when it yields no output, and then nothing is copied.
            byte[] rest = decrypt.update(packet, receiveBlock, packet.length - receiveBlock);
            if (rest != null) {
                System.arraycopy(rest, 0, packet, receiveBlock, rest.length);
            }
            // decrypt and receiveMac are set in the same step of exchangeKeys; the MAC follows the
            // packet on the wire and is read without decryption.
            byte[] mac = new byte[receiveMac.getMacLength()];
            in.readFully(mac);
            receiveMac.update(sequence(receiveSequence));
            byte[] expected = receiveMac.doFinal(packet);
            // The configuration can turn this comparison off; the receive counter advances either
            // way.
            if (configuration.checkMac() && !MessageDigest.isEqual(mac, expected)) {
                throw new TransportException("");
            }
        }
        receiveSequence++;
        // The payload runs from byte 5 up to the padding, whose length is byte 4 read unsigned; a
        // 32-byte packet with padding 9 yields bytes 5 to 22.
        byte[] payload = Arrays.copyOfRange(packet, 5, packet.length - (packet[4] & 0xff));
        if (decompress != null) {
            payload = decompress.update(payload);
        }
        int type = payload[0] & 0xff;
        // Type 1 ends the transport: the four bytes after the type are skipped, and the string
        // that follows becomes the exception message.
        if (type == 1) {
            throw new TransportException(SshString.readValue(new ByteArrayInputStream(payload, 5, payload.length - 5), "UTF-8"));
        }
        InputStream body = new ByteArrayInputStream(payload, 1, payload.length - 1);
        Class messageClass = messages.get(type);
        // An unregistered type keeps its body bytes, without the type byte, in an SshMsgUnknown.
        if (messageClass == null) {
            return new SshMsgUnknown(type, Arrays.copyOfRange(payload, 1, payload.length));
        }
        return Message.readFrom(body, messageClass);
    }

    /**
     * Four big-endian bytes of the counter; after an int overflow they match the unsigned count,
     * so Integer.MIN_VALUE gives 80 00 00 00.
     */
    private static byte[] sequence(int n) {
        return BigEndianCodec.instance.writeInt(n, new byte[4], 0);
    }

    /**
     * Returning true drops every ignore message inside receiveMessage.
     */
    public boolean onSshMsgIgnore(SshMsgIgnore message) {
        return true;
    }

    /** Debug messages are dropped; the others go to the layer above. */
    public boolean onSshMsgUnknown(SshMsgUnknown message) {
        return message.getType() == 4;
    }

    public HostKeyVerifier getHostKeyVerifier() {
        return configuration.getHostKeyVerifier();
    }

    public Socket getSocket() {
        return socket;
    }

    public AlgorithmSuite getCurrentSuite() {
        return suite;
    }

    public ProtocolVersion getClientVersion() {
        return clientVersion;
    }

    public ProtocolVersion getServerVersion() {
        return serverVersion;
    }

    public void close() {
        IoUtils.closeQuietly(socket);
    }

    public boolean isClosed() {
        return socket.isClosed();
    }
}
