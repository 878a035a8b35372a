/*
 * Holds a KEXINIT message as the exact bytes that follow its type byte, so writeTo resends the
 * bytes it was built or read from. It also parses the ten name-lists out of those bytes for the
 * getters. The bytes are a 16-byte cookie, the ten lists, then five bytes that are not parsed;
 * readFrom takes whatever is left in the stream, while create builds new bytes around a fresh
 * random cookie.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshNameList;
import com.elrorio.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/** SSH_MSG_KEXINIT. Keeps the exact payload, which goes into the exchange hash. */
public class SshMsgKexInit extends Message {

    public static final int TYPE = 20;

    private final byte[] payload;
    /**
     * Kept in protocol order: key exchange, host key, then cipher, MAC, compression and language,
     * each client-to-server before server-to-client.
     */
    private final SshNameList[] lists = new SshNameList[10];

    public static SshMsgKexInit readFrom(InputStream is) throws IOException {
        return new SshMsgKexInit(IoUtils.readAllBytes(is));
    }

    private SshMsgKexInit(byte[] payload) throws IOException {
        super(TYPE);
        this.payload = payload;
        // Parsing starts past the 16-byte cookie; whatever follows the tenth list stays in payload
        // unparsed.
        InputStream in = new ByteArrayInputStream(payload, 16, payload.length - 16);
        for (int i = 0; i < lists.length; i++) {
            lists[i] = SshNameList.readFrom(in);
        }
    }

    /** A new message with a random cookie, from the ten name-lists in protocol order. */
    public static SshMsgKexInit create(SshNameList... lists) throws IOException {
        // The constructor parses ten lists back out of these bytes, so the count and order of the
        // arguments decide what each getter returns.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] cookie = new byte[16];
        new SecureRandom().nextBytes(cookie);
        bos.write(cookie);
        for (SshNameList list : lists) {
            list.writeTo(bos);
        }
        // Five zero bytes close the message: a false boolean and a zero reserved uint32.
        bos.write(new byte[5]);
        return new SshMsgKexInit(bos.toByteArray());
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);
        // The stored bytes go out unchanged after whatever Message.writeTo writes.
        os.write(payload);
    }

    public SshNameList getKexAlgorithms() {
        return lists[0];
    }

    public SshNameList getServerHostKeyAlgorithms() {
        return lists[1];
    }

    public SshNameList getClientServerEncryptionAlgorithms() {
        return lists[2];
    }

    public SshNameList getServerClientEncryptionAlgorithms() {
        return lists[3];
    }

    public SshNameList getClientServerMacAlgorithms() {
        return lists[4];
    }

    public SshNameList getServerClientMacAlgorithms() {
        return lists[5];
    }

    public SshNameList getClientServerCompressionAlgorithms() {
        return lists[6];
    }

    public SshNameList getServerClientCompressionAlgorithms() {
        return lists[7];
    }

    public SshNameList getClientServerLnguages() {
        return lists[8];
    }

    public SshNameList getServerClientLanguages() {
        return lists[9];
    }
}
