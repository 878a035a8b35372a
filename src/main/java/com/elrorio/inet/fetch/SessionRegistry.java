package com.elrorio.inet.fetch;

import com.elrorio.inet.fetch.transfer.protocol.session.messages.Packet;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Probe;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Replyable;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Stop;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of one UDP socket: sends their packets and hands each received packet to the
 * session it names. A probe for a session that has ended is answered with a stop.
 */
public class SessionRegistry implements Runnable {

    private static final int MAX_PACKET = 65536;

    private final DatagramSocket socket;
    private final Map<Integer, Replyable> sessions = new ConcurrentHashMap<Integer, Replyable>();

    public SessionRegistry(DatagramSocket socket) {
        this.socket = socket;
    }

    public void register(int id, Replyable session) {
        sessions.put(id, session);
    }

    public void unregister(int id) {
        sessions.remove(id);
    }

    public void send(Packet packet) throws IOException {
        byte[] bytes = packet.encode();
        socket.send(new DatagramPacket(bytes, bytes.length, packet.targetAddress));
    }

    public void run() {
        byte[] buffer = new byte[MAX_PACKET];
        while (!socket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                Packet packet = Packet.decode(datagram.getData(), datagram.getLength());
                packet.sourceAddress = (InetSocketAddress) datagram.getSocketAddress();
                Replyable session = sessions.get(packet.session);
                if (session != null) {
                    session.onReply(packet);
                } else if (packet instanceof Probe) {
                    Stop stop = new Stop(packet.session);
                    stop.targetAddress = packet.sourceAddress;
                    send(stop);
                }
            } catch (IOException e) {
                // a closed socket ends the loop, a bad packet is dropped
            }
        }
    }
}
