/*
 * Event reporting a count of bytes together with the direction, compressing or extracting, of the
 * operation that raised it.
 */
package com.elrorio.archive;

import java.util.EventObject;

public class BytesExtractedEvent extends EventObject {

    public final int bytes;
    public final TransferType type;

    public BytesExtractedEvent(Object source, int bytes, TransferType type) {
        super(source);
        this.bytes = bytes;
        this.type = type;
    }
}
