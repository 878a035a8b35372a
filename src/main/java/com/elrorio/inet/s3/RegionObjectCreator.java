package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Region;

/** Creates an empty object, first creating its bucket in the region when it is missing (inferred from the call). */
public class RegionObjectCreator {
    private final String bucketName;
    private final String key;
    private final Region region;

    public RegionObjectCreator(String bucketName, String key, Region region) {
        this.bucketName = bucketName;
        this.key = key;
        this.region = region;
    }

    public void execute(S3Manager manager) throws S3Exception {
        AmazonS3 client = manager.getClient();
        try {
            if (!client.doesBucketExistV2(bucketName)) client.createBucket(bucketName, region);
            client.putObject(bucketName, key, "");
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
