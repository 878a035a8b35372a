/*
 * Reads the DSA numbers from the two blobs that the base class has already decoded, decrypted and
 * checked.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/** A PuTTY DSA key: p, q, g and y public, x private. */
public class DSAFormat extends PuttyFormat {

    @Override
    protected String getKeyType() {
        return "ssh-dss";
    }

    @Override
    protected KeyPairSpec restoreKeyPair(InputStream pub, InputStream priv) throws IOException {
        // The public blob holds p, q, g, y in this order, so these reads must stay in sequence;
        // the private blob holds just x.
        BigInteger p = mpint(pub), q = mpint(pub), g = mpint(pub), y = mpint(pub);
        return new KeyPairSpec("DSA", new DSAPublicKeySpec(y, p, q, g), new DSAPrivateKeySpec(mpint(priv), p, q, g));
    }
}
