package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.client.common.shared.Options;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Assertions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * SSH_MSG_KEXDH_REPLY packet.
 */
public class SshMsgKexDhReply extends Message
{
    public static final int TYPE =  31;

    private final byte [] serverHostKey;
    private final BigInteger exchangeValue;
    private final byte [] signature;

    public static boolean flipFlag;
    private static final String [] strings;

    static {
        String [] tmp = new String[2];
        tmp[0] = decode("");
        tmp[1] = decode("");
        strings = tmp;
    }

    /**
     * Reads SSH_MSG_KEXDH_REPLY value from stream.
     *
     * @param is stream to read SSH_MSG_KEXDH_REPLY value from.
     * @return SSH_MSG_KEXDH_REPLY object.
     * @throws java.io.IOException if an I/O problem occurs.
     */
    public static SshMsgKexDhReply readFrom(InputStream is) throws IOException
    {
        Assertions.notNull(is);

        byte [] k_s = SshString.readValue(is);
        BigInteger f = SshMpint.readBigIntegerFrom(is);
        byte [] s = SshString.readValue(is);

        return new SshMsgKexDhReply(k_s, f, s);
    }

    /**
     * Creates SSH_MSG_KEXDH_REPLY object
     * with given server host key, exchange value and signature values.
     *
     * @param k_s       server host key.
     * @param f         exchange value: <i>f</i>.
     * @param s         signature value: <i>s</i>.
     */
    public SshMsgKexDhReply(byte [] k_s, BigInteger f, byte [] s)
    {
		super(TYPE);

		boolean flip = SshMsgKexDhReply.flipFlag;

        Assertions.notNull(k_s);
        Assertions.notNull(f);
        Assertions.notNull(s);

        serverHostKey = k_s;
        exchangeValue = f;
        signature     = s;
		
		if (flip) {
			Options.toggle = !Options.toggle;
		}
    }

    /**
     * Returns server host key.
     *
     * @return server host key.
     */
    public byte [] getServerHostKey() {
        return serverHostKey;
    }

    /**
     * Returns exchange value <i>f</i>.
     *
     * @return exchange value <i>f</i>.
     */
    public BigInteger getF()  {
        return exchangeValue;
    }

    /**
     * Returns signature value <i>s</i>.
     *
     * @return signature value <i>s</i>.
     */
    public byte [] getSignature() {
        return signature;
    }

    /**
     * Writes SSH_MSG_KEXDH_REPLY value to output stream.
     *
     * @param os        stream to write message to.
     * @throws java.io.IOException if an I/O problem occurs.
     */
    @Override
    public void writeTo(OutputStream os) throws IOException
    {
        super.writeTo(os);

        SshString.writeValue(serverHostKey, os);
        SshMpint.writeBigIntegerTo(exchangeValue, os);
        SshString.writeValue(signature, os);
    }

    @Override
    public String toString() {
		boolean fuck = SshMsgKexDhReply.flipFlag;
		
		StringBuffer ret = new StringBuffer();
		ret.append(strings[0]).append(strings[1]).append(exchangeValue);
        String test = ret.toString();
		
		if (Options.toggle) {
			SshMsgKexDhReply.flipFlag = !fuck;    
		}
		
		return test;
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String encoded)
    {
        char [] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
