/*
 * Drives a key store settings form: it checks that a path was entered, reads the key store from
 * that file with the typed password, and tries every private key with the same password. Only
 * after all of that succeeds are the store and password published to KeyStoreHolder and the form
 * closed. An UnrecoverableKeyException is reported through showInvalidPassword and any other
 * failure through showError, and both leave the form open. reset clears the form's fields and
 * registers this loader as its handler.
 */
package com.elrorio.ftpapplet;

import com.elrorio.io.crypto.FileSource;
import com.elrorio.keystore.storage.KeyStoreResource;
import com.elrorio.keystore.storage.file.FileKeyStoreSource;
import com.elrorio.ftpapplet.transfer.KeyStoreHolder;

import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;

public class KeyStoreLoader implements KeyStoreSettingsHandler {
    /**
     * The form that reset clears and binds; loadKeyStore and cancel act on the form passed to them
     * instead.
     */
    private final KeyStoreSettingsForm callback;
    /**
     * Fixed names passed to the two FileKeyStoreSource objects built in loadKeyStore.
     */
    private static final String[] strings = {
            "",
            ""
    };

    public KeyStoreLoader(KeyStoreSettingsForm callback) { this.callback = callback; }

    public void reset() {
        callback.setKeyStorePath("");
        callback.setKeyStorePassword("");
        callback.setHandler(this);
    }

    public void loadKeyStore(KeyStoreSettingsForm keyStoreSettingsFormCallback) {
        if (!validate(keyStoreSettingsFormCallback))
            return;
        // One char array serves as both the store password and the key password, and on success it
        // is what KeyStoreHolder keeps.
        char[] keyPassOrKeyStorePass = keyStoreSettingsFormCallback.getKeyStorePassword();
        try {
            String keyStorePass = new String(keyPassOrKeyStorePass);
            // KeyStoreResource gets the chosen file plus two FileKeyStoreSource objects made from
            // fixed names and the same password; read() returns the loaded store.
            KeyStore keyStore = new KeyStoreResource(new FileSource(keyStoreSettingsFormCallback.getKeyStorePath()), keyStorePass, new FileKeyStoreSource(strings[1], null, keyStorePass), new FileKeyStoreSource(strings[0], null, keyStorePass)).read();
            // Keys are checked before setKeyStore, so a password that opens the store but not its
            // keys leaves the holder unchanged.
            checkKeys(keyStore, keyPassOrKeyStorePass);
            KeyStoreHolder.setKeyStore(keyStore, keyPassOrKeyStorePass);
            keyStoreSettingsFormCallback.close();
        } catch (UnrecoverableKeyException e) {
            // Reached when a key cannot be recovered with the typed password; the form stays open
            // for another try.
            keyStoreSettingsFormCallback.showInvalidPassword();
        } catch (Exception e1) {
            keyStoreSettingsFormCallback.showError(e1);
        }
    }

    public void cancel(KeyStoreSettingsForm keyStoreSettingsFormCallback) {
        keyStoreSettingsFormCallback.close();
    }

    /**
     * Returns false and shows the missing-path message for an empty path; any non-empty path
     * passes, and whether the file exists is left to loadKeyStore.
     */
    private boolean validate(KeyStoreSettingsForm keyStoreSettingsFormCallback) {
        int length = keyStoreSettingsFormCallback.getKeyStorePath().length();
        var x = AppContext2.guard;
        if(x == 0) {
            if(length == 0) {
                keyStoreSettingsFormCallback.showMissingPath();
                return false;
            }
            length = 1;
        }
        return (length & 1) != 0;
    }

    // Reads every private key so that a wrong key password is detected early.
    private void checkKeys(KeyStore keyStore, char[] keyPassOrKeyStorePass) throws Exception {
        Enumeration enumeration = keyStore.aliases();
        var x = AppContext2.guard;
        String alias;
        while (enumeration.hasMoreElements()) {
            alias = (String) enumeration.nextElement();
            // Only key entries are read, since certificate entries hold no key to recover; getKey
            // throws on the first key the password cannot open, which ends the loop.
            if (x != 0 || keyStore.isKeyEntry(alias)) {
                keyStore.getKey(alias, keyPassOrKeyStorePass);
            }
            if (x != 0) {
                break;
            }
        }
    }
}
