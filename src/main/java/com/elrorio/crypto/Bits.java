/*
 * Rotates an int's bits left by delegating to Integer.rotateLeft.
 */
package com.elrorio.crypto;

/** Bit helpers. */
final class Bits {

    private Bits() {
    }

    static int rotateLeft(int value, int distance) {
        return Integer.rotateLeft(value, distance);
    }
}
