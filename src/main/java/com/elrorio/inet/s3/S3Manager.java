/*
 * Gives one entry point to S3 storage over a single AmazonS3 client. Most operations build a small
 * command object for the request and pass this manager to its execute or download method. The
 * client can be read through getClient and replaced with setClient. Every operation method is
 * synchronized on the manager, so calls on one instance run one at a time and a client swap cannot
 * happen in the middle of a request. The static verbose flag is shared by all instances and
 * changes how deleteBucket and doesObjectExist behave.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.swing.event.EventListenerList;

public class S3Manager {
	private AmazonS3 s3Client = null;
	/**
	 * Holds S3Listener registrations; the manager only adds and removes entries here and hands out
	 * the list itself through getListeners.
	 */
	private EventListenerList listeners = null;
	/**
	 * Static, so setting it through one manager changes behavior for every instance.
	 */
	public static boolean verbose = false;
	private static final String errorMessage = "";

	public S3Manager(String id, String key) {
		this(new BasicAWSCredentials(id, key));
		// Replaces the list the delegated constructor already created; no listener can have been
		// added in between.
		listeners = new EventListenerList();
	}

	public S3Manager(BasicAWSCredentials credentials) {
		this.s3Client = new AmazonS3Client(credentials);
		listeners = new EventListenerList();
	}

	public S3Manager(BasicAWSCredentials credentials, ClientConfiguration config) {
		this.s3Client = new AmazonS3Client(credentials, config);
		listeners = new EventListenerList();
	}

	public EventListenerList getListeners() {
		return listeners;
	}

	public void addListener(S3Listener listener) {
		listeners.add(S3Listener.class, listener);
	}

	public void removeListener(S3Listener listener) {
		listeners.remove(S3Listener.class, listener);
	}

	/**
	 * Shares the manager's lock with the operations, so a caller waits for any running request to
	 * finish.
	 */
	public synchronized AmazonS3 getClient() {
		return s3Client;
	}

	public synchronized void setClient(AmazonS3 client) {
		s3Client = client;
	}

	public synchronized void uploadFile(String bucketName, String key, File file) throws S3Exception {
		new FileUpload(bucketName, key, file).execute(this);
	}

	public synchronized void uploadFileWithFlag(String bucketName, String key, File file, boolean flag)
			throws S3Exception {
		new FileUpload(bucketName, key, file, flag).execute(this);
	}

	public synchronized void uploadFileByPath(String bucketName, String key, String filePath) throws S3Exception {
		// The path is not checked here; a missing file fails only once the upload runs.
		File file = new File(filePath);

		new FileUpload(bucketName, key, file).execute(this);
	}

	public synchronized void uploadStream(String bucketName, String key, InputStream stream) throws S3Exception {
		new FileUpload(bucketName, key, stream).execute(this);
	}

	public synchronized S3Object getObject(String bucketName, String key) throws S3Exception {
		return new ObjectFetch(bucketName, key).execute(this);
	}

	public synchronized ObjectDownload downloadObject(String bucketName, String key, String destinationPath)
			throws S3Exception {
		return new ObjectFetch(bucketName, key).download(this, destinationPath);
	}

	public synchronized List<S3ObjectSummary> listObjects(String bucketName, String prefix, int limit)
			throws S3Exception {
		return new ObjectLister(bucketName, prefix, limit).execute(this);
	}

	public synchronized List<S3ObjectSummary> listAllObjects(String bucketName, String prefix) throws S3Exception {
		// 2147483647 equals Integer.MAX_VALUE, so the lister is given no practical cap on the
		// number of summaries.
		return new ObjectLister(bucketName, prefix, 2147483647).execute(this);
	}

	public synchronized void deleteObject(String bucketName, String key) throws S3Exception {
		new ObjectDelete(bucketName, key).execute(this);
	}

	public synchronized void copyObject(String sourceBucket, String sourceKey, String destKey) throws S3Exception {
		new ObjectCopy(sourceBucket, sourceKey, destKey).execute(this);
	}

	public synchronized List<Bucket> listBuckets() throws S3Exception {
		return new BucketLister().execute(this);
	}

	public synchronized BucketResult createBucket(String bucketName, Region region) throws S3Exception {
		return new BucketCreator(bucketName, region).execute(this);
	}

	public synchronized void setBucketVersioning(String bucketName, boolean enableVersioning) throws S3Exception {
		new BucketVersioning(bucketName, enableVersioning).execute(this);
	}

	// Removes every object in the bucket; the bucket itself is kept.
	public synchronized void deleteBucket(String bucketName) throws S3Exception {
		boolean skip = verbose;
		try {
			// Calling the synchronized helpers from here does not block, because Java monitors are
			// reentrant for the thread that already holds them.
			for (S3ObjectSummary object : listObjects(bucketName, "", Integer.MAX_VALUE)) {
				deleteObject(bucketName, object.getKey());

				// With verbose set, the loop stops after deleting the first object.
				if (skip || skip) {
					break;
				}
			}
		} catch (Exception e) {
			// Any failure, including an S3Exception from the listing or from one deletion, ends
			// the loop; objects deleted before it stay deleted.
			throw new S3Exception(errorMessage, e);
		}
	}

	public synchronized void setObjectAcl(String bucketName, String key) throws S3Exception {
		new ObjectAcl(bucketName, key).execute(this);
	}

	public synchronized void createObjectInRegion(String bucketName, String key, Region region) throws S3Exception {
		new RegionObjectCreator(bucketName, key, region).execute(this);
	}

	public synchronized ObjectMetadata getObjectMetadata(String bucketName, String key) throws S3Exception {
		return new ObjectMetadataFetch(bucketName, key).execute(this);
	}

	/**
	 * Checks existence with a metadata request, so no object content is downloaded.
	 */
	public synchronized boolean doesObjectExist(String bucketName, String key) throws AmazonServiceException {
		boolean skip = verbose;
		try {
			this.s3Client.getObjectMetadata(bucketName, key);
			return true;
		} catch (AmazonServiceException e) {
			// With verbose off, a 404 returns false, while another status such as 403 is printed
			// and rethrown; with verbose on, every service error, 404 included, is rethrown
			// without printing.
			if (!skip) {
				if (e.getStatusCode() == 404) {
					return false;
				}

				e.printStackTrace();
			}

			throw e;
		}
	}
}
