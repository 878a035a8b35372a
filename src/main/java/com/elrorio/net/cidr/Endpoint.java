/*
 * Holds an address text and port pair that compares by value, so it can serve as a map key or set
 * element; equals, hashCode and toString all use exactly these two fields.
 */
package com.elrorio.net.cidr;

import java.util.Objects;

/** A host and port. Also holds the obfuscator's {@code flag}, which stays 0. */
public class Endpoint {
    public static int flag;

    private final String address;
    private final int port;

    public Endpoint(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint other = (Endpoint) o;
        // A null address is allowed here, since Objects.equals treats two null addresses as equal;
        // instanceof above already makes equals(null) false.
        return port == other.port && Objects.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, port);
    }

    @Override
    public String toString() {
        return address + ":" + port;
    }
}
