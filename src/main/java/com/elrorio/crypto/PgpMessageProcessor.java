/*
 * Encrypts, and per its doc signs, PGP data in three forms: file to file, byte array to byte
 * array, and stream to stream.
 */
package com.elrorio.crypto;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypts (and signs) PGP messages.
 */
public interface PgpMessageProcessor {

    void encryptFile(File sourceFile, File targetFile) throws EncryptionException;

    byte[] encryptBytes(byte[] bytes) throws EncryptionException;

    void encrypt(InputStream source, OutputStream target) throws EncryptionException;
}
