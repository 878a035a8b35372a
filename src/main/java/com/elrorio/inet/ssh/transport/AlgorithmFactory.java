/*
 * Describes and builds the transport's algorithms: createKexInit offers exactly the set below, and
 * the create methods return the matching objects once names are negotiated. Only one key exchange,
 * one cipher and one MAC are offered, so those methods do not consult the name they get; key
 * formats and compression choose by name.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.kex.KeyExchangeException;

import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.compression.NullCompression;
import com.elrorio.inet.ssh.transport.compression.zlib.ZlibCompression;
import com.elrorio.inet.ssh.transport.kex.DHKeyExchange;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.DSSKeyFormat;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.keyformat.RSAKeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.types.SshNameList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.security.GeneralSecurityException;

/** The algorithms the transport offers, and their implementations (RFC 4253, 6 and 7). */
public class AlgorithmFactory {

    public static final String CIPHER = "aes128-ctr";
    public static final String MAC = "hmac-sha1";
    /**
     * AES block size in bytes, also the IV length for CTR mode.
     */
    public static final int CIPHER_BLOCK = 16;
    /**
     * 16 bytes gives AES-128; MAC_KEY is 20 bytes to match HMAC-SHA1.
     */
    public static final int CIPHER_KEY = 16;
    public static final int MAC_KEY = 20;

    public static AlgorithmFactory defaultFactory() {
        return new AlgorithmFactory();
    }

    /** The client's KEXINIT. */
    public SshMsgKexInit createKexInit() throws IOException {
        SshNameList cipher = new SshNameList(CIPHER);
        SshNameList mac = new SshNameList(MAC);
        SshNameList compression = new SshNameList("none", "zlib");
        // Arguments follow the KEXINIT field order: key exchange, host key formats, then cipher,
        // MAC and compression each client-to-server and server-to-client, and two empty language
        // lists.
        return SshMsgKexInit.create(new SshNameList(DHKeyExchange.ALGORITHM), new SshNameList(DSSKeyFormat.ALGORITHM, RSAKeyFormat.ALGORITHM),
                cipher, cipher, mac, mac, compression, compression, new SshNameList(), new SshNameList());
    }

    public KeyExchange createKeyExchange(String name, Transport transport) throws KeyExchangeException {
        return new DHKeyExchange(transport);
    }

    public KeyFormat createKeyFormat(String name) {
        // Any name other than the RSA one yields the DSS format.
        return RSAKeyFormat.ALGORITHM.equals(name) ? new RSAKeyFormat() : new DSSKeyFormat();
    }

    public Cipher createCipher(String name, boolean encrypt, byte[] key, byte[] iv) throws GeneralSecurityException {
        // A CTR Cipher keeps its counter across update calls, so the same object can be fed
        // successive packets.
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    public Mac createMac(String name, byte[] key) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(key, "HmacSHA1"));
        return m;
    }

    public Compression createCompression(String name, int mode) {
        Compression c = "zlib".equals(name) ? new ZlibCompression() : new NullCompression();
        // init(mode) runs before the object is returned, so callers get it ready to use.
        c.init(mode);
        return c;
    }
}
