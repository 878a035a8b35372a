/*
 * Runs one Diffie-Hellman key exchange with a fixed prime and generator, hashing with SHA-1, from
 * either the client or the server side. Both runClient and runServer follow the same order:
 * generate a key pair, swap public values through KEXDH init and reply messages, compute the
 * shared secret, then hash the exchange and sign or verify it. Intermediate values live in
 * instance fields, so computeExchangeHash depends on generateKeyPair, computeSharedSecret and
 * serverHostKey being set first. The synchronized run methods keep two exchanges on one instance
 * from mixing these fields, and the secret, hash and digest end up in a KeyCreator.
 */
package com.elrorio.inet.ssh.transport.kex;

import com.elrorio.inet.ssh.transport.AlgorithmSuite;
import com.elrorio.inet.ssh.transport.InvalidHostKeyException;
import com.elrorio.inet.ssh.transport.KeyCreator;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.inet.ssh.transport.TransportException;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhReply;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.util.HostKeyVerifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DHKeyExchange extends KeyExchange {

    public static final String ALGORITHM = "diffie-hellman-group1-sha1";
    private static final String keyPairAlgorithm = "DH";
    private static final String digestAlgorithm = "SHA-1";
    /**
     * Message texts looked up by index: 0 prefixes unexpected-message errors, 2 names the system
     * property read in generateKeyPair, and 3 is the host key rejection text.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};
    private static final BigInteger generator = BigInteger.valueOf(0x2L);
    private static final BigInteger prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 0x10);
    private static final DHParameterSpec dhParameterSpec = new DHParameterSpec(prime, generator);
    private KeyPair keyPair = null;
    /**
     * On both sides this holds the client's value e and remotePublicValue holds the server's value
     * f, so computeExchangeHash writes them in the same order whichever role ran.
     */
    private BigInteger localPublicValue = null;
    private BigInteger remotePublicValue = null;
    private byte[] serverHostKey = null;
    /**
     * A single digest instance, reset before each hash and then handed to KeyCreator, so key
     * derivation shares it.
     */
    private final MessageDigest digest;
    /**
     * The shared secret K, already in mpint encoding, which is why computeExchangeHash appends it
     * with a raw write.
     */
    protected byte[] sharedSecret = null;
    protected byte[] exchangeHash = null;

    public DHKeyExchange(Transport transport) throws KeyExchangeException {
        super(ALGORITHM, transport);
        try {
            // If SHA-1 is unavailable, construction fails with KeyExchangeException rather than
            // leaving a null digest.
            digest = MessageDigest.getInstance(digestAlgorithm);
        } catch(Exception e) {
            throw new KeyExchangeException(e);
        }
        // Registration happens at construction so the transport can parse types 30 and 31 before
        // either run method waits for them.
        registerMessages();
    }

    // XOR-decodes an obfuscated string constant with a repeating 5-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private void registerMessages() {
        // SSH_MSG_KEXDH_INIT and SSH_MSG_KEXDH_REPLY
        transport.registerMessage(30, SshMsgKexDhInit.class);
        transport.registerMessage(31, SshMsgKexDhReply.class);
    }

    @Override
    public synchronized KeyCreator runClient(boolean verifyHostKey, KeyFormat keyFormat) throws IOException {
        generateKeyPair();
        localPublicValue = ((DHPublicKey)keyPair.getPublic()).getY();
        com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhInit init = new SshMsgKexDhInit(localPublicValue);
        transport.sendMessage(init);
        Message nextMsg = transport.receiveMessage();
        // Any other message type ends the exchange with an exception before the cast below.
        checkReplyMessage(nextMsg);
        SshMsgKexDhReply reply = (SshMsgKexDhReply)nextMsg;
        remotePublicValue = reply.getF();
        // K = f^x mod p; this must come before computeExchangeHash, which includes K.
        computeSharedSecret(remotePublicValue);
        serverHostKey = reply.getServerHostKey();
        // The host key verifier is consulted on every call, whatever the verifyHostKey flag says;
        // the flag only controls the signature check below.
        verifyHostKey();
        computeExchangeHash();
        if(verifyHostKey) {
            byte sig[] = keyFormat.getSignatureFrom(reply.getSignature());
            // The signature is checked over H with the key decoded from the same host key blob
            // that went into the hash.
            keyFormat.verifySignature(sig, exchangeHash, keyFormat.getKeyFrom(serverHostKey));
        }
        return new KeyCreator(sharedSecret, exchangeHash, digest);
    }

    private void verifyHostKey() throws TransportException {
        HostKeyVerifier verifier = transport.getHostKeyVerifier();
        InetAddress serverAddress = transport.getSocket().getInetAddress();
        try {
            // Any exception from the verifier, of whatever kind, is replaced by
            // InvalidHostKeyException carrying the fixed text strings[3], without the original
            // cause.
            verifier.verify(serverAddress, serverHostKey);
        } catch(Exception e) {
            throw new InvalidHostKeyException(strings[3]);
        }
    }

    @Override
    public synchronized KeyCreator runServer(KeyPair hostKey, KeyFormat keyFormat) throws IOException {
        generateKeyPair();
        // The server stores its own value as remotePublicValue because that field stands for f in
        // the hash, while the client's e goes into localPublicValue.
        remotePublicValue = ((DHPublicKey)keyPair.getPublic()).getY();
        Message nextMsg = transport.receiveMessage();
        checkInitMessage(nextMsg);
        SshMsgKexDhInit init = (SshMsgKexDhInit)nextMsg;
        localPublicValue = init.getE();
        // K = e^y mod p using the server's private exponent, the same value the client gets from
        // f^x.
        computeSharedSecret(localPublicValue);
        // The host key is encoded once in the chosen key format, so the bytes hashed are the same
        // bytes sent in the reply.
        serverHostKey = keyFormat.format(hostKey.getPublic());
        computeExchangeHash();
        // The server signs the exchange hash with the host private key; the client verifies this
        // signature in runClient.
        byte sig[] = keyFormat.sign(exchangeHash, hostKey.getPrivate());
        SshMsgKexDhReply reply = new SshMsgKexDhReply(serverHostKey, remotePublicValue, sig);
        transport.sendMessage(reply);
        return new KeyCreator(sharedSecret, exchangeHash, digest);
    }

    private void generateKeyPair() throws KeyExchangeException {
        try {
            java.security.KeyPairGenerator kgen = null;
            // An unset property or one that is only whitespace selects the default provider; any
            // other value is taken as a provider name, and an unknown name raises an exception
            // that becomes KeyExchangeException.
            String kpa = System.getProperties().getProperty(strings[2]);
            if(kpa != null) {
                if(kpa.trim().length() == 0) {
                    kgen = KeyPairGenerator.getInstance(keyPairAlgorithm);
                } else {
                    kgen = KeyPairGenerator.getInstance(keyPairAlgorithm, kpa);
                }
            } else {
                kgen = KeyPairGenerator.getInstance(keyPairAlgorithm);
            }
            kgen.initialize(dhParameterSpec);
            // Key pairs are drawn until y lies strictly between 1 and the prime; for example a
            // pair with y = 1 is discarded and another generated.
            do {
                keyPair = kgen.genKeyPair();
                BigInteger y = ((DHPublicKey)keyPair.getPublic()).getY();
                if(y.compareTo(BigInteger.ONE) > 0 && y.compareTo(prime) < 0) {
                    break;
                }
            } while(true);
        } catch(Exception e) {
            throw new KeyExchangeException(e);
        }
    }

    private void checkReplyMessage(Message nextMsg) throws KeyExchangeException {
        if(!(nextMsg instanceof SshMsgKexDhReply)) {
            // The error text is the prefix followed by the numeric type of the message actually
            // received.
            throw new KeyExchangeException(strings[0] + nextMsg.getType());
        } else {
            return;
        }
    }

    private void checkInitMessage(Message nextMsg) throws KeyExchangeException {
        if(!(nextMsg instanceof SshMsgKexDhInit)) {
            throw new KeyExchangeException(strings[0] + nextMsg.getType());
        } else {
            return;
        }
    }

    private void computeSharedSecret(BigInteger publicValue) throws KeyExchangeException {
        // Only values 2 through p-2 pass: with 1 or p-1 the result of modPow is 1 or p-1 for any
        // exponent.
        if(publicValue == null || publicValue.compareTo(BigInteger.ONE) <= 0
                || publicValue.compareTo(prime.subtract(BigInteger.ONE)) >= 0) {
            throw new KeyExchangeException("Invalid DH public value");
        }
        BigInteger key = publicValue.modPow(((DHPrivateKey)keyPair.getPrivate()).getX(), prime);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            // K is written through SshMpint so its bytes match the mpint form used later in the
            // exchange hash.
            SshMpint.writeBigIntegerTo(key, bo);
            sharedSecret = bo.toByteArray();
        } catch(IOException e) {
            throw new KeyExchangeException(e);
        }
    }

    private void computeExchangeHash() throws KeyExchangeException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        AlgorithmSuite suite = transport.getCurrentSuite();
        try {
            // The fields go in a fixed order: client and server version strings, both KEXINIT
            // encodings, host key, e, f, then K; any other order gives a hash that differs from
            // the peer's.
            SshString.writeValue(transport.getClientVersion().toString().getBytes(), baos);
            SshString.writeValue(transport.getServerVersion().toString().getBytes(), baos);
            SshString.writeValue(encodeKexInit(suite.getClientInitMsg()), baos);
            SshString.writeValue(encodeKexInit(suite.getServerInitMsg()), baos);
            SshString.writeValue(serverHostKey, baos);
            SshMpint.writeBigIntegerTo(localPublicValue, baos);
            SshMpint.writeBigIntegerTo(remotePublicValue, baos);
            baos.write(sharedSecret);
            // The reset drops any leftover input on the shared digest before hashing.
            digest.reset();
            exchangeHash = digest.digest(baos.toByteArray());
        } catch(IOException e) {
            throw new KeyExchangeException(e);
        }
    }

    private byte[] encodeKexInit(SshMsgKexInit kexInitMsg) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stored KEXINIT message is serialized again; both sides reach the same hash only if
        // these bytes match what was exchanged.
        kexInitMsg.writeTo(baos);
        return baos.toByteArray();
    }
}
