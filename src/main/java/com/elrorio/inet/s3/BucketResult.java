package com.elrorio.inet.s3;

import com.amazonaws.services.s3.model.Bucket;

/** The bucket that a create call made. */
public class BucketResult {
    private final Bucket bucket;

    public BucketResult(Bucket bucket) {
        this.bucket = bucket;
    }

    public Bucket getBucket() {
        return bucket;
    }
}
