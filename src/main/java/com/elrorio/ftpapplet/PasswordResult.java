package com.elrorio.ftpapplet;

/** What the password dialog gave: whether it was confirmed, and the password. */
public class PasswordResult {

    private final boolean confirmed;
    private final String password;

    public PasswordResult(boolean confirmed, String password) {
        this.confirmed = confirmed;
        this.password = password;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getPassword() {
        return password;
    }
}
