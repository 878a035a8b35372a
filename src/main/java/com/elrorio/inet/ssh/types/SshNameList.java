/*
 * Keeps names in order and moves them to and from a comma-joined US-ASCII SshString;
 * getFirstCommonNameFrom makes the negotiation choice between two lists.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/** SSH "name-list": comma-separated names in a string. */
public final class SshNameList {

    private final List<String> names;

    public SshNameList(String... names) {
        // Arrays.asList gives a fixed-size list backed by the argument array.
        this.names = Arrays.asList(names);
    }

    public static SshNameList readFrom(InputStream is) throws IOException {
        String s = SshString.readValue(is, "US-ASCII");
        // An empty string yields no names, because splitting it would give one empty name.
        return s.isEmpty() ? new SshNameList() : new SshNameList(s.split(","));
    }

    public void writeTo(OutputStream os) throws IOException {
        SshString.writeValue(String.join(",", names), "US-ASCII", os);
    }

    public List<String> getNames() {
        return names;
    }

    /** The first of these names that the other list holds too (RFC 4253, 7.1). */
    public String getFirstCommonNameFrom(SshNameList other) {
        // The order of this list decides the result: a,b against b,a gives a, so the caller
        // chooses whose preference leads.
        for (String n : names) {
            if (other.names.contains(n)) {
                return n;
            }
        }
        // When no name is shared, the result is a NoSuchElementException.
        throw new NoSuchElementException();
    }

    @Override
    public String toString() {
        return String.join(",", names);
    }
}
