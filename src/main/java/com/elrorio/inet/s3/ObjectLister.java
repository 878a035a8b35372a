/*
 * Collects object summaries under a prefix and follows truncated listings with
 * listNextBatchOfObjects. It stops when the listing ends or enough summaries are gathered, then
 * cuts the result to the limit.
 */
package com.elrorio.inet.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.List;

/** Lists up to {@code limit} objects under a prefix, page by page. */
public class ObjectLister {
    private final String bucketName;
    private final String prefix;
    private final int limit;

    public ObjectLister(String bucketName, String prefix, int limit) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.limit = limit;
    }

    public List<S3ObjectSummary> execute(S3Manager manager) throws S3Exception {
        AmazonS3 client = manager.getClient();
        List<S3ObjectSummary> result = new ArrayList<>();
        try {
            ObjectListing listing = client.listObjects(bucketName, prefix);
            while (true) {
                result.addAll(listing.getObjectSummaries());
                // The limit is checked only after a whole page has been added, so the result can
                // overshoot. For example, a limit of 1500 with 1000-key pages stops after two
                // pages holding 2000.
                if (!listing.isTruncated() || result.size() >= limit) break;
                listing = client.listNextBatchOfObjects(listing);
            }
        } catch (AmazonClientException e) {
            throw new S3Exception(e.getMessage(), e);
        }
        // Trims any overshoot: 2000 gathered with limit 1500 returns a subList view of the first
        // 1500. A limit of 0 still fetches one page and returns an empty list.
        return result.size() > limit ? result.subList(0, limit) : result;
    }
}
