package com.elrorio.inet.client.protocol.message;

/**
 * Logs in with a user name and password.
 */
public class LoginRequest extends Request {

    public final String username;
    public final String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
