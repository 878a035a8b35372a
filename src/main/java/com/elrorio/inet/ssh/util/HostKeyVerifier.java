package com.elrorio.inet.ssh.util;

import java.net.InetAddress;

/** Decides whether a server's host key blob is accepted. */
public interface HostKeyVerifier {

    void verify(InetAddress host, byte[] key) throws VerificationException;
}
