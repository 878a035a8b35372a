package com.elrorio.c.pgp;

/**
 * No secret key of the ring opens the message.
 */
public class PrivateKeyNotFoundException extends Exception {
}
