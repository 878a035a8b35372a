package com.elrorio.security.ssl;

import com.elrorio.util.Preconditions;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL connection configuration.
 */
public class SslConfig {
    /**
     * Default crypto algorithm
     */
    public static String defaultAlgorithm;

    /**
     * Default SSL crypto provider
     */
    public static String defaultProvider;

    /**
     * Default key store
     */
    public static String defaultKeyStore;

    /**
     * SSL crypto algorithm
     */
    public final String algorithm;

    /**
     * SSL crypto provider
     */
    public final String provider;
    /**
     * SSL key store, might be {@code null} for default one
     */
    public final String keyStore;
    private static final String[] strings = {decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars(""))};

    static {
        defaultAlgorithm = decode(decodeChars(""));
        defaultProvider = decode(decodeChars(""));
        defaultKeyStore = null;
    }

    /**
     * Create default SSL configuration, the key store is not set.
     *
     * @return default SSL configuration
     */
    public static SslConfig createDefault() {
        return new SslConfig(defaultAlgorithm, defaultProvider, defaultKeyStore);
    }

    /**
     * Creates SSL configuration.
     *
     * @param algorithm crypto algorithm
     * @param provider  crypto provider
     * @param keyStore  key store
     */
    public SslConfig(String algorithm, String provider, String keyStore) {
        Preconditions.checkNotNull(provider);
        this.provider = provider;
        Preconditions.checkNotNull(algorithm);
        this.algorithm = algorithm;
        this.keyStore = keyStore;
    }

    /**
     * Create construct {@linkplain KeyManagerFactory}
     *
     * @return {@linkplain KeyManagerFactory} instance
     * @throws Exception a problem has occurred during the creation
     */
    public KeyManagerFactory createKeyManagerFactory()
            throws Exception {
        return KeyManagerFactory.getInstance(algorithm, provider);
    }

    /**
     * Create construct {@linkplain TrustManagerFactory}
     *
     * @return {@linkplain TrustManagerFactory} instance
     * @throws Exception a problem has occurred during the creation
     */
    public TrustManagerFactory createTrustManagerFactory()
            throws Exception {
        return TrustManagerFactory.getInstance(algorithm, provider);
    }

    /**
     * Construct SSL context
     *
     * @param protocol SSL connection protocol
     * @return instance of {@linkplain SSLContext}
     * @throws Exception a problem has occurred during instantiation
     */
    public SSLContext createSslContext(String protocol)
            throws Exception {
        return SSLContext.getInstance(protocol, provider);
    }

    @Override
    public String toString() {
        return strings[0] +
                algorithm + '\'' +
                strings[2] + provider + '\'' +
                strings[1] + keyStore + '\'' +
                '}';
    }

    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= (i % 5 == 0 ? 0x6a : i % 5 == 1 ? 0x24 : i % 5 == 2 ? 0x04 : i % 5 == 3 ? 0x37 : 0x48);
        }
        return new String(chars).intern();
    }
}
