package com.elrorio.inet.ssh.util;

/** A host key was not accepted. */
public class VerificationException extends Exception {
}
