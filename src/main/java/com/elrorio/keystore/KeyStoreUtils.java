/*
 * Wraps creation, loading and inspection of java.security.KeyStore objects in static helpers that
 * rethrow checked failures as KeyStoreFailure. getInstance chooses between the provider-specific
 * and the default factory, and createEmpty and load both build on it. loadFile opens a file
 * stream, passes it to load and closes it afterwards; loadFileDefault adds the class's default
 * type. getAliases turns the alias enumeration into an array, which the key and certificate
 * filters and the has-checks reuse. addCertificates stores each given certificate under a newly
 * generated random alias.
 */
package com.elrorio.keystore;

import com.elrorio.util.IoUtils;
import com.elrorio.util.StringUtils;
import com.elrorio.collect.ArrayConverter;
import com.elrorio.collect.EnumerationIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class KeyStoreUtils {

    // The provider is used only when one is given.
    public static KeyStore getInstance(String type, String provider) throws KeyStoreException, NoSuchProviderException {
        return StringUtils.isNotEmpty(provider) ?
            KeyStore.getInstance(type, provider) :
            KeyStore.getInstance(type);
    }

    /**
     * Passing a null stream to KeyStore.load initializes a new, empty store instead of reading
     * one. A null password fails at toCharArray inside the try, so it surfaces as a
     * KeyStoreFailure.
     */
    public static KeyStore createEmpty(String type, String password, String provider) throws KeyStoreFailure {
        try {
            KeyStore keyStore = getInstance(type, provider);
            keyStore.load(null, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            throw new KeyStoreFailure(e);
        }
    }

    /**
     * The stream is only read here and not closed, so the caller keeps ownership of it.
     */
    public static KeyStore load(InputStream inputStream, String password, String type, String provider) throws KeyStoreFailure {
        try {
            KeyStore keyStore = getInstance(type, provider);
            keyStore.load(inputStream, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            throw new KeyStoreFailure(e);
        }
    }

    /**
     * The finally block closes the stream whether load returns or throws. If the FileInputStream
     * constructor fails, inputStream is still null when it reaches closeQuietly.
     */
    public static KeyStore loadFile(File file, String password, String type, String provider) throws KeyStoreFailure {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return load(inputStream, password, type, provider);
        } catch (IOException e) {
            throw new KeyStoreFailure(e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * A null provider makes getInstance fall back to KeyStore.getInstance(type) with the
     * defaultType constant.
     */
    public static KeyStore loadFileDefault(File file, String password) throws KeyStoreFailure {
        return loadFile(file, password, defaultType, null);
    }

    /**
     * Every exception is wrapped, including the KeyStoreException that an uninitialized store
     * raises from aliases().
     */
    public static String[] getAliases(KeyStore keyStore) throws KeyStoreFailure {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            return ArrayConverter.toArray(EnumerationIterator.asIterator(aliases), String.class);
        } catch (Exception e) {
            throw new KeyStoreFailure(e);
        }
    }

    /**
     * Keeps the aliases that isKeyEntry accepts, in the order getAliases returns them. A store
     * with no key entries yields a zero-length array, not null.
     */
    public static String[] getKeyAliases(KeyStore keyStore) throws KeyStoreFailure {
		try {
            List<String> keyAliases = new LinkedList<String>();
            for (String alias : getAliases(keyStore)) {
                if (keyStore.isKeyEntry(alias)) {
                    keyAliases.add(alias);
                }
            }
            return keyAliases.toArray(new String[keyAliases.size()]);
		} catch (Exception e) {
            throw new KeyStoreFailure(e);
		}
    }

    /**
     * Per KeyStore semantics, isCertificateEntry is true only for trusted-certificate entries. A
     * private key stored with its chain therefore appears in getKeyAliases but not here.
     */
    public static String[] getCertificateAliases(KeyStore keyStore) throws KeyStoreFailure {
        try {
            List<String> certAliases = new LinkedList<String>();
            for (String alias : getAliases(keyStore)) {
                if (keyStore.isCertificateEntry(alias)) {
                    certAliases.add(alias);
                }
            }
            return certAliases.toArray(new String[certAliases.size()]);
        } catch (Exception e) {
            throw new KeyStoreFailure(e);
        }
    }
	
	/**
	 * Builds the full filtered array only to test its length, so each call walks every alias.
	 */
	public static boolean hasKeyEntries(KeyStore keyStore) throws KeyStoreFailure {
        return getKeyAliases(keyStore).length > 0;
    }

    public static boolean hasCertificateEntries(KeyStore keyStore) throws KeyStoreFailure {
        return getCertificateAliases(keyStore).length > 0;
    }

    /**
     * The store is changed in place and also returned, and a null varargs array returns it
     * untouched. Random UUID aliases keep certificates added by separate calls from replacing one
     * another in practice. Only KeyStoreException is wrapped; other exceptions propagate
     * unchanged.
     */
    public static KeyStore addCertificates(KeyStore keyStore, Certificate... certificates) throws KeyStoreFailure {
        try {
            if (certificates == null) {
                return keyStore;
            }
            for (Certificate cert : certificates) {
                String alias = UUID.randomUUID().toString();
                keyStore.setCertificateEntry(alias, cert);
            }
            return keyStore;
        } catch (KeyStoreException e) {
            throw new KeyStoreFailure(e);
        }
    }

    public static int loadDepth = 0;
    private static final String defaultType = decode("");

    private KeyStoreUtils() {
    }

    // Decodes an encoded string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 27;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
