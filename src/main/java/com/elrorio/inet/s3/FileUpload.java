package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.InputStream;

/** Uploads a file or a stream to a key; with {@code publicRead} the object is readable by all (guessed meaning of the flag). */
public class FileUpload {
    private final PutObjectRequest request;

    public FileUpload(String bucketName, String key, File file) {
        this(bucketName, key, file, false);
    }

    public FileUpload(String bucketName, String key, File file, boolean publicRead) {
        request = new PutObjectRequest(bucketName, key, file);
        if (publicRead) request.setCannedAcl(CannedAccessControlList.PublicRead);
    }

    public FileUpload(String bucketName, String key, InputStream stream) {
        request = new PutObjectRequest(bucketName, key, stream, new ObjectMetadata());
    }

    public void execute(S3Manager manager) throws S3Exception {
        try {
            manager.getClient().putObject(request);
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
    }
}
