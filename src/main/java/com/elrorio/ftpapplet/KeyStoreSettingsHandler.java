package com.elrorio.ftpapplet;

/** What the key store form's buttons do. */
public interface KeyStoreSettingsHandler {

    void reset();

    void loadKeyStore(KeyStoreSettingsForm form);

    void cancel(KeyStoreSettingsForm form);
}
