/*
 * Sets a bucket's versioning status with a single request built from the flag. SDK failures come
 * back as S3Exception with the message preserved.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;

/** Turns a bucket's versioning on, or suspends it. */
public class BucketVersioning {
    private final String bucketName;
    /**
     * True requests the ENABLED status and false requests SUSPENDED. No value of the flag turns
     * versioning off entirely.
     */
    private final boolean enabled;

    public BucketVersioning(String bucketName, boolean enabled) {
        this.bucketName = bucketName;
        this.enabled = enabled;
    }

    public void execute(S3Manager manager) throws S3Exception {
        // The configuration is built before the try block because only the client call can throw
        // an AmazonClientException.
        BucketVersioningConfiguration configuration = new BucketVersioningConfiguration(
                enabled ? BucketVersioningConfiguration.ENABLED : BucketVersioningConfiguration.SUSPENDED);
        try {
            manager.getClient().setBucketVersioningConfiguration(
                    new SetBucketVersioningConfigurationRequest(bucketName, configuration));
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
