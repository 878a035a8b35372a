package com.elrorio.net.cidr;

import java.net.InetAddress;

/** Compares addresses as unsigned numbers. */
final class Addresses {

    private Addresses() {
    }

    /** True when both have the same length and a is not above b. */
    static boolean isLessOrEqual(InetAddress a, InetAddress b) {
        byte[] left = a.getAddress();
        byte[] right = b.getAddress();
        if (left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            int diff = (left[i] & 0xff) - (right[i] & 0xff);
            if (diff != 0) {
                return diff < 0;
            }
        }
        return true;
    }
}
