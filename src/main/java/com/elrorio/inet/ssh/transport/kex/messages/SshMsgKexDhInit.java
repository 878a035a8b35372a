/*
 * Holds the Diffie-Hellman public value e for SSH_MSG_KEXDH_INIT and moves it to and from a stream
 * as an SSH mpint. readFrom reads only e and nothing that super.writeTo writes before it, so a
 * caller must position the stream at e first. writeTo writes whatever Message.writeTo emits, then
 * e. A null e is rejected at construction.
 */
package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * SSH_MSG_KEXDH_INIT packet.
 */
public class SshMsgKexDhInit extends Message
{
    /**
     * Message number passed to the Message constructor, which writeTo relies on for the header.
     */
    public static final int TYPE =  30;

    private final BigInteger publicValue;

    private static final String label;
    static {
        // Built once at class load and read only as the toString prefix.
        label = decode("");
    }


    /**
     * Consumes exactly one mpint from the stream and leaves any following bytes unread.
     */
    public static SshMsgKexDhInit readFrom(InputStream is) throws IOException {
        Assertions.notNull(is);

        BigInteger e = SshMpint.readBigIntegerFrom(is);

        return new SshMsgKexDhInit(e);
    }

    public SshMsgKexDhInit(BigInteger e) {
        super(TYPE);

        Assertions.notNull(e);

        publicValue = e;
    }

    public BigInteger getE() {
        return publicValue;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        super.writeTo(os);

        SshMpint.writeBigIntegerTo(publicValue, os);
    }

    @Override
    public String toString() {
        return label + publicValue;
    }


    // Decodes an XOR-obfuscated string literal.
    private static String decode(String encoded)
    {
        // Each character is XORed with a key picked by its index modulo 5, so the key sequence
        // repeats every five characters; applying the same keys again restores the input.
        char [] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one pooled String instance.
        return new String(chars).intern();
    }
}
