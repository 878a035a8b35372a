package com.elrorio.stubs.account;

import java.io.File;

/**
 * Stand-in for the account service that the preferences sign in to (the real service can't be had): an
 * account is a folder under the accounts folder on this machine (system property "elrorio.accounts", by
 * default "accounts" in the user's home), named by the user; signing in opens it, making it on first use.
 * Any password is taken. An empty user name is refused.
 */
public final class AccountService {

    private AccountService() {
    }

    /** The account's folder, or null when the sign-in is refused. */
    public static File signIn(String user, String password) {
        if (user == null || user.trim().isEmpty())
            return null;
        File root = new File(System.getProperty("elrorio.accounts", new File(System.getProperty("user.home"), "accounts").getPath()));
        File folder = new File(root, user.trim());
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }
}
