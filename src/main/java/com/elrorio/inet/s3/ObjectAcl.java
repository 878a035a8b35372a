package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.CannedAccessControlList;

/** Makes an object readable by all (the call names no ACL, so the public-read one is a guess). */
public class ObjectAcl {
    private final String bucketName;
    private final String key;

    public ObjectAcl(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public void execute(S3Manager manager) throws S3Exception {
        try {
            manager.getClient().setObjectAcl(bucketName, key, CannedAccessControlList.PublicRead);
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
