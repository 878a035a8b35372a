/*
 * Carries a folder's entries from the server; the list is stored as passed in, neither copied nor
 * sorted here.
 */
package com.elrorio.inet.client.protocol.message;

import com.elrorio.inet.client.protocol.messages.FileAttributes;

import java.util.List;

/**
 * The entries of a folder.
 */
public class ListResponse extends Message {

    public final List<FileAttributes> entries;

    public ListResponse(List<FileAttributes> entries) {
        this.entries = entries;
    }
}
