/*
 * Event naming the file that was decompressed, plus the object that raised it.
 */
package com.elrorio.archive;

import java.io.File;
import java.util.EventObject;

public class DecompressEvent extends EventObject {

    public final File file;

    public DecompressEvent(Object source, File file) {
        super(source);
        this.file = file;
    }
}
