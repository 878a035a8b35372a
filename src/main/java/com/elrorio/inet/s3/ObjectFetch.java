/*
 * Offers two ways to get one object. execute returns the SDK's S3Object with its content stream,
 * and download writes the content to a local path and keeps the metadata. Both rethrow SDK
 * failures as S3Exception.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

/** Gets an object, as a stream or into a local file. */
public class ObjectFetch {
    private final String bucketName;
    private final String key;

    public ObjectFetch(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    /**
     * The returned S3Object holds an open content stream, which the caller has to read and close.
     */
    public S3Object execute(S3Manager manager) throws S3Exception {
        try {
            return manager.getClient().getObject(bucketName, key);
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }

    /**
     * The path is not checked here. The SDK writes the object to this File and returns the
     * metadata, which ObjectDownload pairs with the same File.
     */
    public ObjectDownload download(S3Manager manager, String destinationPath) throws S3Exception {
        File file = new File(destinationPath);
        try {
            return new ObjectDownload(file, manager.getClient().getObject(new GetObjectRequest(bucketName, key), file));
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
