package com.elrorio.inet.ssh.authentication;

import java.io.IOException;

/** The server refused the user's credentials. */
public class AuthenticationException extends IOException {

    public AuthenticationException(String message) {
        super(message);
    }
}
