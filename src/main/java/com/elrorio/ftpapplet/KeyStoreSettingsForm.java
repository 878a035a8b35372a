package com.elrorio.ftpapplet;

/** The form where a client-certificate key store is chosen, as KeyStoreLoader drives it. */
public interface KeyStoreSettingsForm {

    String getKeyStorePath();

    void setKeyStorePath(String path);

    char[] getKeyStorePassword();

    void setKeyStorePassword(String password);

    void setHandler(KeyStoreSettingsHandler handler);

    void close();

    void showError(Exception e);

    void showInvalidPassword();

    void showMissingPath();
}
