package com.elrorio.inet.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;

/** The result of a download: the local file and the object's metadata. */
public class ObjectDownload {
    private final File file;
    private final ObjectMetadata metadata;

    public ObjectDownload(File file, ObjectMetadata metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    public File getFile() {
        return file;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }
}
