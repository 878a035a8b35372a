/*
 * Event naming the file that was compressed, plus the object that raised it.
 */
package com.elrorio.archive;

import java.io.File;
import java.util.EventObject;

public class CompressEvent extends EventObject {

    public final File file;

    public CompressEvent(Object source, File file) {
        super(source);
        this.file = file;
    }
}
