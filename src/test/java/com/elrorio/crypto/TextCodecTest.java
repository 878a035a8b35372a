package com.elrorio.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.KeyPair;
import org.junit.jupiter.api.Test;

class TextCodecTest {

    /** Each character is written as three digits, so a code below 100 needs its leading zeros on both sides. */
    @Test
    void textWithShortCharacterCodesComesBack() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        TextCodec codec = TextCodec.create();
        String encoded = codec.encode("\tA\u00e9", new RsaKey(pub.getPublicExponent(), pub.getModulus()));
        assertEquals("\tA\u00e9", codec.decode(encoded, new RsaKey(priv.getPrivateExponent(), priv.getModulus())));
    }
}
