/*
 * Progress event giving an amount done out of a total, both held as doubles, and whether the work
 * is compressing or extracting.
 */
package com.elrorio.archive;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    public final double done;
    public final double total;
    public final TransferType type;

    public ProgressEvent(Object source, double done, double total, TransferType type) {
        super(source);
        this.done = done;
        this.total = total;
        this.type = type;
    }
}
