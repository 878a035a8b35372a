/*
 * Works out, from the client's and the server's key-exchange-init messages, one agreed name for
 * each of ten categories: key exchange, server host key format, and cipher, compression, MAC and
 * language for each direction. The constructor runs every choose method once and stores the
 * results in final fields, which the getters then return. Each choice asks the client's name list
 * for its first name in common with the server's list for the same field. The two language choices
 * fall back to an empty string when no common name is found, while a failure in any other category
 * aborts construction with a TransportException.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.util.Assertions;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.types.SshNameList;

import java.util.NoSuchElementException;

public class AlgorithmSuite {

    /**
     * Both messages are kept after negotiation and handed back unchanged by their getters.
     */
    private final SshMsgKexInit clientInitMsg;
    private final SshMsgKexInit serverInitMsg;

    /**
     * Every name below is fixed at construction; the two directions are negotiated separately, so
     * for example the client-to-server and server-to-client ciphers can differ.
     */
    private final String keyExchange;
    private final String serverHostKeyFormat;
    private final String clientServerCipher;
    private final String serverClientCipher;
    private final String clientServerCompr;
    private final String serverClientCompr;
    private final String clientServerMac;
    private final String serverClientMac;
    private final String clientServerLang;
    private final String serverClientLang;

    public AlgorithmSuite(SshMsgKexInit clientInitMsg, SshMsgKexInit serverInitMsg) throws TransportException {
        // These checks run before any choose method reads from the messages.
        Assertions.notNull(clientInitMsg);
        Assertions.notNull(serverInitMsg);

        this.clientInitMsg = clientInitMsg;
        this.serverInitMsg = serverInitMsg;

        // The first choice that throws stops the sequence, so no suite with only some fields set
        // can be built.
        try {
            this.keyExchange = chooseKeyExchange();
            this.serverHostKeyFormat = chooseServerHostKeyFormat();
            this.clientServerCipher = chooseClientServerCipher();
            this.serverClientCipher = chooseServerClientCipher();
            this.clientServerCompr = chooseClientServerCompression();
            this.serverClientCompr = chooseServerClientCompression();
            this.clientServerMac = chooseClientServerMac();
            this.serverClientMac = chooseServerClientMac();
            this.clientServerLang = chooseClientServerLang();
            this.serverClientLang = chooseServerClientLang();
        } catch (Exception e) {
            // Any exception, including a NoSuchElementException from a non-language category with
            // no overlap, is rethrown as a TransportException carrying it as the cause.
            throw new TransportException(e);
        }
    }

    public SshMsgKexInit getClientInitMsg() {
        return clientInitMsg;
    }

    public SshMsgKexInit getServerInitMsg() {
        return serverInitMsg;
    }

    public String getKeyExchange() {
        return keyExchange;
    }

    public String getServerHostKeyFormat() {
        return serverHostKeyFormat;
    }

    public String getClientServerCipher() {
        return clientServerCipher;
    }

    public String getServerClientCipher() throws TransportException {
        return serverClientCipher;
    }

    public String getClientServerCompr() {
        return clientServerCompr;
    }

    public String getServerClientCompr() {
        return serverClientCompr;
    }

    public String getClientServerMac() {
        return clientServerMac;
    }

    public String getServerClientMac() {
        return serverClientMac;
    }

    public String getClientServerLang() {
        return clientServerLang;
    }

    public String getServerClientLang() {
        return serverClientLang;
    }

    @Override
    @SuppressWarnings({"StringBufferReplaceableByString"})
    public String toString() {
        StringBuffer buf = new StringBuffer();

        // Labels are indexed out of array order; each label goes directly before its value, giving
        // key exchange, host key, then cipher, compression, MAC and language, client-to-server
        // before server-to-client.
        buf.append(labels[7]).append(keyExchange);
        buf.append(labels[2]).append(serverHostKeyFormat);
        buf.append(labels[4]).append(clientServerCipher);
        buf.append(labels[3]).append(serverClientCipher);
        buf.append(labels[5]).append(clientServerCompr);
        buf.append(labels[9]).append(serverClientCompr);
        buf.append(labels[0]).append(clientServerMac);
        buf.append(labels[6]).append(serverClientMac);
        buf.append(labels[1]).append(clientServerLang);
        buf.append(labels[8]).append(serverClientLang);

        return buf.toString();
    }

    /**
     * Both messages are read through the same direction's getter, so only their client-to-server
     * lists are compared.
     */
    private String chooseClientServerCipher() {
        SshNameList clientAlgorithms = clientInitMsg.getClientServerEncryptionAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getClientServerEncryptionAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    private String chooseServerClientCipher() {
        SshNameList clientAlgorithms = clientInitMsg.getServerClientEncryptionAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getServerClientEncryptionAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    private String chooseClientServerCompression() {
        SshNameList clientAlgorithms = clientInitMsg.getClientServerCompressionAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getClientServerCompressionAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    private String chooseServerClientCompression() {
        SshNameList clientAlgorithms = clientInitMsg.getServerClientCompressionAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getServerClientCompressionAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    private String chooseClientServerMac() {
        SshNameList clientAlgorithms = clientInitMsg.getClientServerMacAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getClientServerMacAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    private String chooseServerClientMac() {
        SshNameList clientAlgorithms = clientInitMsg.getServerClientMacAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getServerClientMacAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    /**
     * Reads the key exchange lists the same way as the cipher choices, with the client's list as
     * receiver.
     */
    private String chooseKeyExchange() {
        SshNameList clientAlgorithms = clientInitMsg.getKexAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getKexAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    private String chooseServerHostKeyFormat() {
        SshNameList clientAlgorithms = clientInitMsg.getServerHostKeyAlgorithms();
        SshNameList serverAlgorithms = serverInitMsg.getServerHostKeyAlgorithms();
        return findCommonName(clientAlgorithms, serverAlgorithms);
    }

    /**
     * A NoSuchElementException here yields an empty string, so no common language does not fail
     * the suite, unlike the other eight categories.
     */
    private String chooseClientServerLang() {
        try {
            SshNameList clientAlgorithms = clientInitMsg.getClientServerLnguages();
            SshNameList serverAlgorithms = serverInitMsg.getClientServerLnguages();
            return findCommonName(clientAlgorithms, serverAlgorithms);
        } catch (NoSuchElementException e) {
            return "";
        }
    }

    /**
     * Same empty-string fallback as the client-to-server language choice, applied to the
     * server-to-client lists.
     */
    private String chooseServerClientLang() {
        try {
            SshNameList clientAlgorithms = clientInitMsg.getServerClientLanguages();
            SshNameList serverAlgorithms = serverInitMsg.getServerClientLanguages();

            return findCommonName(clientAlgorithms, serverAlgorithms);
        } catch (NoSuchElementException e) {
            return "";
        }
    }

    /**
     * All ten choices go through here, with the client's list as the receiver and the server's
     * list as the argument.
     */
    private String findCommonName(SshNameList clientNames, SshNameList serverNames) {
        return clientNames.getFirstCommonNameFrom(serverNames);
    }

    // Restores obfuscated text with a repeating five-character XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key depends only on the position modulo 5: for index 7, 7 % 5 = 2 selects key 112.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Built once when the class loads; toString reads indices 0 to 9, one for each of the ten
     * entries.
     */
    private static final String[] labels = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    };
}
