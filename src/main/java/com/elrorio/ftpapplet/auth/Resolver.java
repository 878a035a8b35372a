package com.elrorio.ftpapplet.auth;

import com.elrorio.stubs.account.AccountService;

/** Signs in to the account service with the account's credentials. */
public class Resolver {

    /** The account signs in without asking for its password at the start. */
    public static boolean anonymousMode;

    public static Session resolve(Credentials credentials) {
        return new Session(AccountService.signIn(credentials.getUsername(), credentials.getPassword()));
    }
}
