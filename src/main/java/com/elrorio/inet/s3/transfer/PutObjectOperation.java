package com.elrorio.inet.s3.transfer;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.elrorio.inet.s3.S3Exception;
import com.elrorio.inet.s3.S3Manager;

import java.io.File;

/** Puts a file as one object and gives back the result, with the object's ETag. */
public class PutObjectOperation {
    private final PutObjectRequest request;

    public PutObjectOperation(String bucketName, String key, File file) {
        request = new PutObjectRequest(bucketName, key, file);
    }

    /** The object settings of the session; each upload takes its own copy, which the client fills in. */
    public void setTransferOptions(ObjectMetadata options) {
        request.setMetadata(options == null ? null : options.clone());
    }

    public PutObjectResult execute(S3Manager manager) throws S3Exception {
        try {
            return manager.getClient().putObject(request);
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
