/*
 * Reads one object's metadata through the manager's client, with SDK failures rethrown as
 * S3Exception.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.ObjectMetadata;

/** Reads an object's metadata. */
public class ObjectMetadataFetch {
    private final String bucketName;
    private final String key;

    public ObjectMetadataFetch(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public ObjectMetadata execute(S3Manager manager) throws S3Exception {
        try {
            // getObjectMetadata sends a HEAD request, so no content is transferred. A missing key
            // surfaces as an SDK exception and therefore as S3Exception.
            return manager.getClient().getObjectMetadata(bucketName, key);
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
