/*
 * verify's body is empty, so it returns normally for every host and key and never throws.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.util.HostKeyVerifier;

import java.io.Serializable;
import java.net.InetAddress;

/** Accepts every host key. */
public class NullHostKeyVerifier implements HostKeyVerifier, Serializable {

    public void verify(InetAddress host, byte[] key) {
    }
}
