/*
 * Makes one createBucket call on the S3Manager's client and returns the new bucket wrapped in a
 * BucketResult.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.Region;

/** Creates a bucket in a region. */
public class BucketCreator {
    private final String bucketName;
    private final Region region;

    public BucketCreator(String bucketName, Region region) {
        this.bucketName = bucketName;
        this.region = region;
    }

    public BucketResult execute(S3Manager manager) throws S3Exception {
        try {
            return new BucketResult(manager.getClient().createBucket(bucketName, region));
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
