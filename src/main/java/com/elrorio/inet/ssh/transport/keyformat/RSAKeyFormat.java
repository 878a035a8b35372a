/*
 * Converts RSA public keys and SHA1withRSA signatures between JCE objects and SSH blobs. A key
 * blob holds the algorithm name as a string, then the exponent and modulus as mpints; a signature
 * blob holds the name, then the raw signature bytes as a string. sign builds the full signature
 * blob, while verifySignature takes the raw bytes that getSignatureFrom pulls out of one.
 */
package com.elrorio.inet.ssh.transport.keyformat;

import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/** "ssh-rsa" keys and signatures (RFC 4253, 6.6), for user keys. */
public class RSAKeyFormat extends KeyFormat {

    public static final String ALGORITHM = "ssh-rsa";

    public RSAKeyFormat() {
        super(ALGORITHM);
    }

    /**
     * The leading algorithm name string is read past and not compared.
     */
    @Override
    public PublicKey getKeyFrom(byte[] blob) throws KeyFormatException {
        try {
            InputStream in = new ByteArrayInputStream(blob);
            SshString.readValue(in);
            BigInteger e = SshMpint.readBigIntegerFrom(in);
            // The blob stores e before n, but RSAPublicKeySpec takes the modulus first, so n is
            // read inline as the first argument.
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(SshMpint.readBigIntegerFrom(in), e));
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public byte[] format(PublicKey key) throws KeyFormatException {
        try {
            RSAPublicKey rsa = (RSAPublicKey) key;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Written in the order getKeyFrom reads back: name, then e, then n.
            SshString.writeValue(ALGORITHM.getBytes(), bos);
            SshMpint.writeBigIntegerTo(rsa.getPublicExponent(), bos);
            SshMpint.writeBigIntegerTo(rsa.getModulus(), bos);
            return bos.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public byte[] getSignatureFrom(byte[] blob) throws KeyFormatException {
        try {
            InputStream in = new ByteArrayInputStream(blob);
            SshString.readValue(in);
            // Returns the second string, the raw signature that verifySignature expects.
            return SshString.readValue(in);
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public byte[] sign(byte[] message, PrivateKey key) throws KeyFormatException {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(key);
            sig.update(message);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            SshString.writeValue(ALGORITHM.getBytes(), bos);
            // sig.sign gives the raw RSA value, which goes in the blob after the name.
            SshString.writeValue(sig.sign(), bos);
            return bos.toByteArray();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public void verifySignature(byte[] signature, byte[] data, PublicKey key) throws KeyFormatException {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data);
            if (!sig.verify(signature)) {
                // A failed verify becomes a KeyFormatException, and the first catch rethrows it
                // unchanged so it is not wrapped a second time.
                throw new KeyFormatException("");
            }
        } catch (KeyFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }

    @Override
    public KeyPair generateKeyPair() throws KeyFormatException {
        try {
            // There is no initialize call, so the key size is the provider's default.
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new KeyFormatException(e);
        }
    }
}
