/*
 * Tests S3Manager against an S3 mock that is started once for the class. The setup points an SDK
 * v1 client at the mock's HTTP port and hands it to the manager through setClient, so both tests
 * share that manager. Each test works in a bucket with its own name, so neither depends on the
 * other's objects.
 */
package com.elrorio.inet.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.testing.s3mock.S3MockApplication;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs S3Manager against an in-process S3 stand-in (s3mock) on 127.0.0.1 at a free port. */
class S3ManagerTest {
    @TempDir
    static Path dir;
    private static S3MockApplication s3;
    private static AmazonS3 client;
    private static S3Manager manager;

    @BeforeAll
    static void start() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        // RANDOM_PORT lets the mock pick free ports; the HTTP one is read back with getHttpPort
        // when the client is built.
        properties.put(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT);
        properties.put(S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT);
        properties.put("server.address", "127.0.0.1");
        // The store lives under the class's temporary directory; createDirectory fails if the
        // folder already exists, and this setup runs only once per class.
        properties.put(S3MockApplication.PROP_ROOT_DIRECTORY, Files.createDirectory(dir.resolve("store")).toString());
        properties.put(S3MockApplication.PROP_SILENT, true);
        s3 = S3MockApplication.start(properties);
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        // Path-style access puts the bucket name in the URL path; with a bare IP address as the
        // endpoint, a bucket host name could not be resolved.
        client = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + s3.getHttpPort(), "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("id", "key")))
                .build();
        manager = new S3Manager("id", "key");
        manager.setClient(client);
    }

    @AfterAll
    static void stop() {
        // The client is shut down before the mock it talks to is stopped.
        client.shutdown();
        s3.stop();
    }

    @Test
    void uploadsListsDownloadsCopiesAndDeletes() throws Exception {
        byte[] bytes = new byte[70000];
        // A fixed seed gives the same 70000 bytes on every run.
        new Random(1).nextBytes(bytes);
        Path file = Files.write(dir.resolve("data.bin"), bytes);
        manager.createBucket("files", Region.US_Standard);

        manager.uploadFile("files", "a/data.bin", file.toFile());
        // Only keys under the a/ prefix are listed, at most 10 of them.
        List<S3ObjectSummary> listed = manager.listObjects("files", "a/", 10);
        assertEquals(1, listed.size());
        assertEquals("a/data.bin", listed.get(0).getKey());

        Path copy = dir.resolve("down.bin");
        manager.downloadObject("files", "a/data.bin", copy.toString());
        assertArrayEquals(bytes, Files.readAllBytes(copy));

        manager.copyObject("files", "a/data.bin", "b/copy.bin");
        assertEquals(bytes.length, manager.getObjectMetadata("files", "b/copy.bin").getContentLength());
        // The empty prefix lists the whole bucket: the original a/data.bin and the copy
        // b/copy.bin.
        assertEquals(2, manager.listAllObjects("files", "").size());

        assertTrue(manager.doesObjectExist("files", "a/data.bin"));
        manager.deleteObject("files", "a/data.bin");
        assertFalse(manager.doesObjectExist("files", "a/data.bin"));

        // deleteBucket empties the bucket and keeps it
        manager.deleteBucket("files");
        assertTrue(manager.listAllObjects("files", "").isEmpty());
        assertTrue(manager.listBuckets().stream().anyMatch(b -> b.getName().equals("files")));
    }

    @Test
    void missingKeyGivesS3Exception() throws Exception {
        manager.createBucket("empty", Region.US_Standard);
        // The manager wraps the SDK's exception for the missing key, and its cause keeps the HTTP
        // 404 status of the response.
        S3Exception e = assertThrows(S3Exception.class, () -> manager.getObject("empty", "missing"));
        assertEquals(404, assertInstanceOf(AmazonS3Exception.class, e.getCause()).getStatusCode());
    }
}
