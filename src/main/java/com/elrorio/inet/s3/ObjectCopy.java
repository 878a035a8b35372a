/*
 * Performs a server-side copy within a single bucket: the same bucket name is passed as both
 * source and destination. SDK failures become S3Exception.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;

/** Copies an object to another key in the same bucket. */
public class ObjectCopy {
    private final String bucketName;
    private final String sourceKey;
    private final String destinationKey;

    public ObjectCopy(String bucketName, String sourceKey, String destinationKey) {
        this.bucketName = bucketName;
        this.sourceKey = sourceKey;
        this.destinationKey = destinationKey;
    }

    public void execute(S3Manager manager) throws S3Exception {
        try {
            // The object data is not read into this process; only the two keys are sent.
            manager.getClient().copyObject(bucketName, sourceKey, bucketName, destinationKey);
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
