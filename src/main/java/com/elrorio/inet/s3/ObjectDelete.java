/*
 * Deletes one object by bucket and key through the manager's client and rethrows SDK failures as
 * S3Exception.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;

/** Deletes one object. */
public class ObjectDelete {
    private final String bucketName;
    private final String key;

    public ObjectDelete(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public void execute(S3Manager manager) throws S3Exception {
        try {
            manager.getClient().deleteObject(bucketName, key);
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
