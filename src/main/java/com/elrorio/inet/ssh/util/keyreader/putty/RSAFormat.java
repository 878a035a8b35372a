package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/** A PuTTY RSA key: e and n public, d (then p, q, iqmp) private. */
public class RSAFormat extends PuttyFormat {

    @Override
    protected String getKeyType() {
        return "ssh-rsa";
    }

    @Override
    protected KeyPairSpec restoreKeyPair(InputStream pub, InputStream priv) throws IOException {
        BigInteger e = mpint(pub);
        BigInteger n = mpint(pub);
        return new KeyPairSpec("RSA", new RSAPublicKeySpec(n, e), new RSAPrivateKeySpec(n, mpint(priv)));
    }
}
