package com.elrorio.crypto;

/**
 * The encrypting {@link PgpMessageProcessor}.
 */
public interface Encryptor extends PgpMessageProcessor {
}
