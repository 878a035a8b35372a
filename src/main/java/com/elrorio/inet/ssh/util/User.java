/*
 * Holds a user name and password and, optionally, a key pair; the key pair can be set directly or
 * restored from a key file or key text through KeyPairAssembler, which takes the passphrase.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.util.keyreader.FormatException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;

/** The user an SSH connection authenticates as: a password, or a key pair. */
public class User implements Serializable {

    private String name;
    private String password;
    /**
     * Null until one of the setKeyPair methods runs.
     */
    private KeyPair keyPair;

    public User(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /**
     * Copies the name and password, while the key pair is the same object, shared rather than
     * copied.
     */
    public User(User other) {
        this(other.name, other.password);
        keyPair = other.keyPair;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKeyPair(File file, String passphrase) throws FormatException, IOException {
        // A null passphrase is passed on as an empty string; the String overload below does the
        // same.
        keyPair = new KeyPairAssembler().restoreKeyPair(file, passphrase == null ? "" : passphrase);
    }

    public void setKeyPair(String key, String passphrase) throws FormatException {
        keyPair = new KeyPairAssembler().restoreKeyPair(key, passphrase == null ? "" : passphrase);
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
