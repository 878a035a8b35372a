/*
 * Returns the client's bucket list as it is. SDK failures are rethrown as S3Exception with the
 * same message.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.Bucket;

import java.util.List;

/** Lists the account's buckets. */
public class BucketLister {

    public List<Bucket> execute(S3Manager manager) throws S3Exception {
        try {
            return manager.getClient().listBuckets();
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
