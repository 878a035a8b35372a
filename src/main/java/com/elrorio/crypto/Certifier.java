package com.elrorio.crypto;

/**
 * The certifying {@link Decryptor}.
 */
public interface Certifier extends Decryptor {
}
