/*
 * Keeps, for each InetAddress, a set of fingerprint strings that count as known for that host.
 * addKey creates a host's set on first use, and removeKey drops the host once its set becomes
 * empty, so these two methods never leave an empty set behind. Lookups treat a missing host as
 * having no keys rather than failing. The map given to the constructor is stored as is, so changes
 * made to it from outside show through.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.util.Assertions;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps destination hosts to the fingerprints of their public keys. This
 * class maintains the information about known host keys.
 */
public class SshHostKeys implements Serializable {

    private Map<InetAddress, Set<String>> keysByHost;
    private static final String TEXT = decode("");

    public SshHostKeys(Map<InetAddress, Set<String>> keysByHost) {
        Assertions.assertNotNull(keysByHost);
        this.keysByHost = keysByHost;
    }

    public SshHostKeys() {
        // A raw HashMap whose entries are typed by the field it is assigned to.
        this(new HashMap());
    }

    public SshHostKeys(SshHostKeys hostKeys) {
        this(new HashMap<InetAddress, Set<String>>());
        // Each host's set is copied into a new HashSet, so a later add or remove on either object
        // does not affect the other, while the host keys and fingerprint strings themselves are
        // shared.
        hostKeys.keysByHost.forEach((host, keys) -> keysByHost.put(host, new HashSet<String>(keys)));
    }

    public void addKey(InetAddress host, String key) {
        Set<String> keys = keysByHost.get(host);
        if (keys == null) {
            keys = new HashSet<String>();
            keysByHost.put(host, keys);
        }
        // Sets ignore duplicates, so adding the same fingerprint twice keeps a single entry.
        keys.add(key);
    }

    public void removeKey(InetAddress host, String key) {
        Set<String> keys = keysByHost.get(host);
        if (keys == null) {
            return;
        }
        keys.remove(key);
        // Removing a host's last key removes the host itself, so getHosts stops listing it.
        if (keys.isEmpty()) {
            keysByHost.remove(host);
        }
    }

    public void clear() {
        keysByHost.clear();
    }

    public Iterator getHosts() {
        // Iterates the live key set of the map, so removing a host through this iterator also
        // drops all of its keys from this object.
        return keysByHost.keySet().iterator();
    }

    public Iterator<String> getKeys(InetAddress host) {
        Set<String> keys = keysByHost.get(host);
        if (keys == null) {
            // An unknown host yields an empty iterator instead of null.
            keys = Collections.emptySet();
        }
        return keys.iterator();
    }

    public boolean isKnownKey(InetAddress host, String key) {
        Set<String> keys = keysByHost.get(host);
        if (keys == null) {
            return false;
        }
        return keys.contains(key);
    }

    @Override
    public String toString() {
        return TEXT + keysByHost + '}';
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // Five keys rotate by index modulo 5, and each character is XORed with the key for its
            // position.
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 45;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
