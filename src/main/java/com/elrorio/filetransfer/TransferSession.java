/*
 * Every remote path goes through segments and parseRemotePath, which resolve it against the
 * current folder and split it into a bucket and a key; each store call then runs on the Client
 * wrapper around one AmazonS3 connection. connect builds that connection from the current host,
 * port, keys and configuration, so setters for these take effect only at the next connect.
 * Listings are kept per folder path in a cache, and every call that changes the store clears the
 * whole cache. Listeners hear each completed operation through fire. Folder uploads are split
 * across UploadThread instances that share this session's client and are joined before any result
 * is reported.
 */
package com.elrorio.filetransfer;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.elrorio.crypto.FileDigests;
import com.elrorio.crypto.Md5Digest;
import com.elrorio.inet.s3.S3Exception;
import com.elrorio.inet.s3.S3Manager;
import com.elrorio.inet.s3.transfer.PutObjectOperation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * A storage-service (S3) session seen as a file transfer: the root lists the buckets, a bucket and the
 * key prefixes in it are folders, objects are files. It works through {@link S3Manager}; the site's host
 * and port are the endpoint (path-style access), the user name and password are the access and secret key.
 */
public class TransferSession implements FileTransfer {

    /** The separator of the folders in a remote path and in object keys. */
    public static final String REMOTE_SEPARATOR = "/";
    // names under which parseRemotePath gives the bucket and the key
    static final String BUCKET = "b";
    static final String KEY = "k";

    /**
     * The keys are read again by connect and copy each time, so setUsername and setPassword change
     * the keys of the next connection, not the current one.
     */
    private String accessKey;
    private String secretKey;
    /**
     * connect sets the socket timeout here, and the proxy setters write straight into it; copy
     * gives the new session its own copy of it.
     */
    private ClientConfiguration configuration;
    /**
     * Built once with the keys given at construction; connect swaps the connection inside it
     * rather than replacing this object, so references obtained through clientOf stay valid.
     */
    private final Client client;
    /**
     * Not final because setListeners can make two sessions share one vector, so a listener added
     * on either hears both.
     */
    private Vector<FileTransferListener> listeners = new Vector<>();
    /**
     * Keyed by the normalized folder path, such as "/b/docs/" or "/" for the root; each change
     * clears the whole table instead of a single entry.
     */
    private final Hashtable<String, Vector> cache = new Hashtable<>();
    /**
     * getTransferOptions returns this object itself, so changes to it reach every later upload.
     */
    private final ObjectMetadata transferOptions = new ObjectMetadata();
    /**
     * setDir keeps this in dirPath form, beginning and ending with the separator, and base uses it
     * as the starting point of every relative path.
     */
    private String remoteDir = REMOTE_SEPARATOR;
    private File localDir = new File(System.getProperty("user.dir"));
    private String hostname;
    private int port;
    /**
     * Milliseconds; a value of zero or less leaves the configuration's socket timeout as it is,
     * and a larger one is cast to int at connect.
     */
    private long timeout;
    private int blockSize;
    private boolean connected;
    private boolean debug;
    private PrintStream debugStream = System.out;
    /**
     * Set by interrupt and reported by interrupted; nothing in this class resets it.
     */
    private boolean interrupted;
    /**
     * Set to 1 by setAscii and to 0 by setBinary; the transfers in this class do not read it.
     */
    private int mode;
    private String wireEncoding;

    /**
     * verbose sets the debug flag; the Client receives the keys now, before any connect.
     */
    public TransferSession(String accessKey, String secretKey, ClientConfiguration configuration, boolean verbose) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.configuration = configuration;
        this.debug = verbose;
        this.client = new Client(accessKey, secretKey);
    }

    public TransferSession(String accessKey, String secretKey) {
        this(accessKey, secretKey, new ClientConfiguration(), false);
    }

    /** The S3 connection of a session. */
    static class Client extends S3Manager {
        /**
         * The keys go to S3Manager; connect later replaces the connection through use.
         */
        Client(String accessKey, String secretKey) {
            super(accessKey, secretKey);
        }

        /** Works over the given connection; the one held so far is closed. */
        void use(AmazonS3 s3) {
            // The connection held so far is shut down first, so anything still holding it loses
            // it. Each connect passes through here.
            getClient().shutdown();
            setClient(s3);
        }

        /** Works over the connection of the session that owns an upload. */
        void setOwner(TransferSession owner) {
            // The upload's Client then uses the owner's AmazonS3 object itself; its own earlier
            // connection is shut down, and a later shutdown on the owner's side affects both.
            use(owner.client.getClient());
        }

        /** Renames an object: copies it to the new key, then deletes the old one. */
        void rename(String bucket, String from, String to) throws S3Exception {
            // Copying comes first so the object exists under one key or the other at every point;
            // if the copy throws, the delete is not reached and the old key stays.
            copyObject(bucket, from, to);
            deleteObject(bucket, from);
        }
    }

    // ---- the members that the upload threads reach

    static String accessKeyOf(TransferSession s) { return s.accessKey; }
    static String secretKeyOf(TransferSession s) { return s.secretKey; }
    static Vector<FileTransferListener> listenersOf(TransferSession s) { return s.listeners; }
    /**
     * Assigns the vector itself, not its contents, so both sessions then add to and fire from one
     * list.
     */
    static void setListeners(TransferSession s, Vector<FileTransferListener> listeners) { s.listeners = listeners; }
    /**
     * Gives the live table, so clearing or filling it through the result changes this session's
     * cache.
     */
    static Hashtable<String, Vector> cacheOf(TransferSession s) { return s.cache; }
    static String remoteDirOf(TransferSession s) { return s.remoteDir; }
    static void setRemoteDir(TransferSession s, String dir) { s.remoteDir = dir; }
    static void setLocalDir(TransferSession s, File dir) { s.localDir = dir; }
    static ClientConfiguration configurationOf(TransferSession s) { return s.configuration; }
    static void setConfiguration(TransferSession s, ClientConfiguration c) { s.configuration = c; }
    static Client clientOf(TransferSession s) { return s.client; }

    /**
     * Joins the parts with single spaces; the single-part arrays used here yield just that part,
     * such as a folder name or a file path, as the exception message.
     */
    static String formatMessage(TransferSession s, String[] parts) {
        return String.join(" ", parts);
    }

    /** The object settings that each upload takes. */
    ObjectMetadata getTransferOptions() {
        return transferOptions;
    }

    /** The folders of a path under dir, with "." and ".." resolved. */
    private static List<String> segments(String dir, String path) {
        // Builds one path out of dir and path and walks its parts: empty parts and "." are
        // dropped, and ".." removes the last kept part. Example: dir "/b/docs/" with "../x/./y"
        // gives [b, x, y]; at the root, ".." has nothing to remove and is ignored.
        List<String> result = new ArrayList<>();
        for (String s : (dir + REMOTE_SEPARATOR + path).split(REMOTE_SEPARATOR)) {
            if (s.equals("..")) {
                if (!result.isEmpty()) result.remove(result.size() - 1);
            } else if (!s.isEmpty() && !s.equals(".")) {
                result.add(s);
            }
        }
        return result;
    }

    private static String dirPath(List<String> segments) {
        // Example: [b, x] gives "/b/x/", and an empty list gives "/".
        return segments.isEmpty() ? REMOTE_SEPARATOR
                : REMOTE_SEPARATOR + String.join(REMOTE_SEPARATOR, segments) + REMOTE_SEPARATOR;
    }

    /** Splits a path under dir into its bucket and key; a folder's key ends with the separator. */
    static Properties parseRemotePath(TransferSession s, String dir, String path, boolean folder) {
        // Example: dir "/" with "b/docs/a.txt" and folder false gives bucket "b" and key
        // "docs/a.txt"; "b/docs" with folder true gives key "docs/". A path of only a bucket has
        // key "" even for a folder, and the root has both empty, which is how callers tell a
        // bucket or the root apart.
        List<String> segments = segments(dir, path);
        Properties p = new Properties();
        p.setProperty(BUCKET, segments.isEmpty() ? "" : segments.get(0));
        String key = segments.size() < 2 ? "" : String.join(REMOTE_SEPARATOR, segments.subList(1, segments.size()));
        p.setProperty(KEY, folder && !key.isEmpty() ? key + REMOTE_SEPARATOR : key);
        return p;
    }

    /** A path of the session's own calls: absolute, or relative to the current folder. */
    private String base(String path) {
        // An absolute path gets an empty base; segments drops the empty parts, so "/b/x" resolves
        // from the root.
        return path.startsWith(REMOTE_SEPARATOR) ? "" : remoteDir;
    }

    private Properties parse(String path, boolean folder) {
        return parseRemotePath(this, base(path), path, folder);
    }

    public String getBucket() {
        // Empty at the root, otherwise the first folder of the current path.
        return parse("", true).getProperty(BUCKET);
    }

    private void fire(Consumer<FileTransferListener> event) {
        // Iterating over a copy lets a listener add or remove listeners while it is being called.
        for (FileTransferListener l : new ArrayList<>(listeners)) event.accept(l);
    }

    // ---- connection

    public void connect() throws FileTransferException {
        // The cast to int keeps only the low 32 bits of a larger timeout.
        if (timeout > 0) configuration.setSocketTimeout((int) timeout);
        // The endpoint is the host name, with ":port" only for a positive port; the signing region
        // is left null. Path-style access puts the bucket name in the request path rather than in
        // the host name.
        client.use(AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .withClientConfiguration(configuration)
                .withEndpointConfiguration(new EndpointConfiguration(hostname + (port > 0 ? ":" + port : ""), null))
                .withPathStyleAccessEnabled(true)
                .build());
        try {
            // Listing the buckets makes one request to test the endpoint and keys; on failure the
            // new connection is shut down and connected stays false.
            client.listBuckets();
        } catch (S3Exception e) {
            client.getClient().shutdown();
            throw new FileTransferException(e);
        }
        connected = true;
        fire(l -> l.connected(new FileTransferConnectedEvent(this, hostname)));
    }

    public void disconnect() {
        // The shutdown happens only when connected, but the cache is cleared and the disconnected
        // event is raised on every call.
        if (connected) client.getClient().shutdown();
        connected = false;
        cache.clear();
        fire(l -> l.disconnected(new FileTransferDisconnectedEvent(this, hostname)));
    }

    public boolean isConnected() { return connected; }
    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getUsername() { return accessKey; }
    public void setUsername(String username) { accessKey = username; }
    public String getPassword() { return secretKey; }
    public void setPassword(String password) { secretKey = password; }
    public long getTimeout() { return timeout; }
    public void setTimeout(long millis) { timeout = millis; }
    public void setProxyHost(String host, int port) { configuration.setProxyHost(host); configuration.setProxyPort(port); }
    public void setProxyAuthentication(String user, String password) { configuration.setProxyUsername(user); configuration.setProxyPassword(password); }
    public void setProxyType(String type) { }
    /**
     * A port of -1 comes with the null host.
     */
    public void clearProxySettings() { setProxyHost(null, -1); setProxyAuthentication(null, null); }
    /**
     * Returns the Client wrapper, not the AmazonS3 object inside it.
     */
    public Object getImplementation() { return client; }

    public FileTransfer copy() {
        // Copies host, port, both folders, keys, the debug flag and a copy of the configuration.
        // Timeout, listeners, cache, transfer options, debug stream and mode start fresh, and the
        // copy is not connected.
        TransferSession copy = new TransferSession(accessKey, secretKey, new ClientConfiguration(configuration), debug);
        copy.hostname = hostname;
        copy.port = port;
        copy.remoteDir = remoteDir;
        copy.localDir = localDir;
        return copy;
    }

    // ---- folders and listing

    public String getDir() { return remoteDir; }

    public void setDir(String dir) {
        // A relative name resolves from the current folder and an absolute one from the root: from
        // "/b/docs/", ".." gives "/b/" and "sub" gives "/b/docs/sub/". No request is made, so the
        // folder does not have to exist.
        remoteDir = dirPath(segments(base(dir), dir));
        fire(l -> l.changeDir(new FileTransferChangeDirEvent(this, remoteDir)));
    }

    public void setDirUp() { setDir(".."); }

    public Enumeration getDirListing() throws FileTransferException { return getDirListing(remoteDir); }

    public Enumeration getDirListing(String path) throws FileTransferException { return list(path).elements(); }

    /** The listing of the current folder as last read, read now if it is not kept. */
    public Vector getCachedListing() throws FileTransferException {
        // The lookup uses remoteDir as it stands, which matches the key that list stores because
        // both are in dirPath form.
        Vector listing = cache.get(remoteDir);
        return listing != null ? listing : list(remoteDir);
    }

    private Vector<RemoteFile> list(String path) throws FileTransferException {
        // With folder true the prefix ends with the separator, so only keys inside the folder
        // match, not keys that share the name as a prefix.
        Properties p = parse(path, true);
        String bucket = p.getProperty(BUCKET), prefix = p.getProperty(KEY);
        Vector<RemoteFile> files = new Vector<>();
        try {
            if (bucket.isEmpty()) {
                // At the root each bucket is listed as a folder of size 0 dated by its creation.
                for (Bucket b : client.listBuckets())
                    files.add(new RemoteFile(b.getName(), null, true, false, 0, b.getCreationDate(), true, true));
            } else {
                Set<String> folders = new HashSet<>();
                // The objects come at every depth under the prefix and are cut down to one level.
                // Example with prefix "docs/": "docs/" is the marker and is skipped, "docs/a.txt"
                // is a file, and "docs/sub/b.txt" and "docs/sub/c.txt" give one folder "sub" dated
                // by the first of them met.
                for (S3ObjectSummary o : client.listAllObjects(bucket, prefix)) {
                    String name = o.getKey().substring(prefix.length());
                    int end = name.indexOf(REMOTE_SEPARATOR);
                    if (name.isEmpty())
                        continue; // the folder's own marker
                    if (end < 0)
                        files.add(new RemoteFile(name, null, false, false, o.getSize(), o.getLastModified(), true, true));
                    else if (end > 0 && folders.add(name = name.substring(0, end)))
                        files.add(new RemoteFile(name, null, true, false, 0, o.getLastModified(), true, true));
                }
            }
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
        // Every listing is stored, including listings of folders other than the current one, under
        // the same normalized form that setDir produces.
        cache.put(dirPath(segments(base(path), path)), files);
        return files;
    }

    public Enumeration getNameListing() throws FileTransferException { return getNameListing(remoteDir); }

    public Enumeration getNameListing(String path) throws FileTransferException {
        Vector<String> names = new Vector<>();
        // Goes through list, so reading names also refreshes the cache entry.
        for (RemoteFile f : list(path)) names.add(f.getName());
        return names.elements();
    }

    private List<S3ObjectSummary> objects(String bucket, String prefix) throws FileTransferException {
        try {
            return client.listAllObjects(bucket, prefix);
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
    }

    public boolean exists(String name) throws FileTransferException {
        Properties p = parse(name, false);
        String bucket = p.getProperty(BUCKET), key = p.getProperty(KEY);
        try {
            // With an empty key the root always exists, and a bucket exists when one of that exact
            // name is listed.
            if (key.isEmpty())
                return bucket.isEmpty() || client.listBuckets().stream().anyMatch(b -> b.getName().equals(bucket));
            // A key counts as existing as an object, or as a folder when anything is listed under
            // key plus the separator, so folders without a marker object count too.
            return client.doesObjectExist(bucket, key) || !client.listObjects(bucket, key + REMOTE_SEPARATOR, 1).isEmpty();
        } catch (S3Exception | AmazonClientException e) {
            throw new FileTransferException(e);
        }
    }

    /** Makes a bucket in the given region. */
    public void createBucket(String name, Region region) throws FileTransferException {
        try {
            client.createBucket(name, region);
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
        // The cache is cleared only after the bucket is made; a failure leaves it as it was.
        cache.clear();
        fire(l -> l.createDir(new FileTransferCreateDirEvent(this, name, remoteDir)));
    }

    /** Makes a bucket at the root, else an empty object that stands for the folder. */
    public void makeDir(String name) throws FileTransferException {
        Properties p = parse(name, true);
        String key = p.getProperty(KEY);
        // An empty key means the name resolved to a bucket, which is then made in the US Standard
        // region.
        if (key.isEmpty()) {
            createBucket(p.getProperty(BUCKET), Region.US_Standard);
            return;
        }
        try {
            // The zero-byte marker's key ends with the separator, so list later skips it as the
            // folder's own entry.
            client.uploadStream(p.getProperty(BUCKET), key, new ByteArrayInputStream(new byte[0]));
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
        cache.clear();
        fire(l -> l.createDir(new FileTransferCreateDirEvent(this, name, remoteDir)));
    }

    public void makeDirRecursive(String path) throws FileTransferException {
        Properties p = parse(path, true);
        // The leading separator makes the bucket name absolute whatever the current folder is.
        // Only the bucket and the last folder are made: for "/b/x/y", bucket b if missing, then
        // the marker "x/y/"; "x" counts as existing through exists's prefix check.
        String bucket = REMOTE_SEPARATOR + p.getProperty(BUCKET);
        if (!exists(bucket)) makeDir(bucket);
        if (!p.getProperty(KEY).isEmpty()) makeDir(path);
    }

    public void deleteFile(String name) throws FileTransferException {
        Properties p = parse(name, false);
        try {
            // The key is taken with folder false, so it names an object without a trailing
            // separator.
            client.deleteObject(p.getProperty(BUCKET), p.getProperty(KEY));
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
        cache.clear();
        fire(l -> l.deleteFile(new FileTransferDeleteFileEvent(this, name, remoteDir)));
    }

    public void deleteDir(String name) throws FileTransferException { deleteDir(name, true); }

    /** Deletes the objects under a folder; a bucket goes as well. */
    public void deleteDir(String name, boolean recursive) throws FileTransferException {
        Properties p = parse(name, true);
        String bucket = p.getProperty(BUCKET), key = p.getProperty(KEY);
        try {
            // Listing first gives the keys at every depth under the folder, or every key in the
            // bucket when the key is empty.
            List<S3ObjectSummary> objects = objects(bucket, key);
            // Non-recursive removal is refused when anything other than the folder's marker
            // exists: for "/b/docs", the keys "docs/" and "docs/a" make it throw with the name as
            // the message.
            if (!recursive && objects.stream().anyMatch(o -> !o.getKey().equals(key)))
                throw new FileTransferException(formatMessage(this, new String[] {name}));
            // Objects are deleted one by one; a failure partway leaves the rest in place. A bucket
            // is deleted only after it has been emptied this way.
            for (S3ObjectSummary o : objects) client.deleteObject(bucket, o.getKey());
            if (key.isEmpty()) client.getClient().deleteBucket(bucket);
        } catch (S3Exception | AmazonClientException e) {
            throw new FileTransferException(e);
        }
        cache.clear();
        fire(l -> l.deleteDir(new FileTransferDeleteDirEvent(this, name, remoteDir)));
    }

    public void mdelete(String dirname) throws FileTransferException { deleteDir(dirname, true); }

    public void renameFile(String oldName, String newName) throws FileTransferException {
        Properties from = parse(oldName, false), to = parse(newName, false);
        try {
            // The connection's own copy call is used because source and target may be in different
            // buckets; the old key is deleted only after the copy succeeds.
            client.getClient().copyObject(from.getProperty(BUCKET), from.getProperty(KEY), to.getProperty(BUCKET), to.getProperty(KEY));
            client.deleteObject(from.getProperty(BUCKET), from.getProperty(KEY));
        } catch (S3Exception | AmazonClientException e) {
            throw new FileTransferException(e);
        }
        cache.clear();
        fire(l -> l.renameFile(new FileTransferRenameFileEvent(this, oldName, newName, remoteDir)));
    }

    public long getRecursiveDirectorySize(String path) throws FileTransferException {
        Properties p = parse(path, true);
        // Adds the sizes of the objects at every depth under the folder.
        return objects(p.getProperty(BUCKET), p.getProperty(KEY)).stream().mapToLong(S3ObjectSummary::getSize).sum();
    }

    public int getRecursiveDirectoryFileCount(String path) throws FileTransferException {
        Properties p = parse(path, true);
        // Counts the objects at every depth, folder markers included.
        return objects(p.getProperty(BUCKET), p.getProperty(KEY)).size();
    }

    private ObjectMetadata metadata(String name) throws FileTransferException {
        Properties p = parse(name, false);
        try {
            return client.getObjectMetadata(p.getProperty(BUCKET), p.getProperty(KEY));
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
    }

    public long getFilesize(String name) throws FileTransferException { return metadata(name).getContentLength(); }
    public Date getFileTimestamp(String name) throws FileTransferException { return metadata(name).getLastModified(); }

    /** Whether the object's ETag is the MD5 of the file. */
    public boolean sameChecksum(File file, String remoteName) throws FileTransferException {
        try {
            // The object's ETag is compared with the hex MD5 of the local file; a read error on
            // the file is wrapped in a FileTransferException.
            return metadata(remoteName).getETag().equals(FileDigests.hexDigestOf(file, Md5Digest.create()));
        } catch (java.io.IOException e) {
            throw new FileTransferException(e);
        }
    }

    // ---- downloads

    public File download(String remotePath, String localPath) throws FileTransferException {
        Properties p = parse(remotePath, false);
        File file;
        try {
            file = client.downloadObject(p.getProperty(BUCKET), p.getProperty(KEY), localPath).getFile();
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
        // The event is raised only after the file is written, with the local file's name and its
        // length on disk.
        fire(l -> l.download(new FileTransferDownloadEvent(this, file.getName(), remoteDir, localPath, file.length(), 0, false)));
        return file;
    }

    public File download(String filename) throws FileTransferException {
        List<String> segments = segments(base(filename), filename);
        // The local name is the last part of the remote path, so "docs/a.txt" goes to a.txt in the
        // local folder. A path that resolves to the root has no parts, and get(-1) throws
        // IndexOutOfBoundsException.
        return download(filename, new File(localDir, segments.get(segments.size() - 1)).getPath());
    }

    public void download(OutputStream target, String filename) throws FileTransferException {
        Properties p = parse(filename, false);
        // try-with-resources closes the object's stream; the target stream is left open for the
        // caller.
        try (InputStream in = client.getObject(p.getProperty(BUCKET), p.getProperty(KEY)).getObjectContent()) {
            in.transferTo(target);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void downloadDir(String path) throws FileTransferException { downloadDir(path, 0, true); }

    public void downloadDir(String remoteDir, int level, boolean recursive, int threads) throws FileTransferException {
        // The thread count is not passed on; the download runs in the calling thread.
        downloadDir(remoteDir, level, recursive);
    }

    /** Downloads the objects under a folder into a local folder of the same name. */
    public void downloadDir(String path, int level, boolean recursive) throws FileTransferException {
        List<String> segments = segments(base(path), path);
        Properties p = parse(path, true);
        String prefix = p.getProperty(KEY);
        // The local target takes the folder's last name inside the local folder; a path at the
        // root has no parts and fails here as in download.
        File target = new File(localDir, segments.get(segments.size() - 1));
        for (S3ObjectSummary o : objects(p.getProperty(BUCKET), prefix)) {
            String name = o.getKey().substring(prefix.length());
            File file = new File(target, name);
            // Skips any key whose relative part would normalize to a place outside target, such as
            // one containing "../", so every file written lands under target.
            if (!file.toPath().normalize().startsWith(target.toPath().normalize())) continue;
            if (!recursive && name.contains(REMOTE_SEPARATOR)) continue;
            // An empty name is the folder's own marker and a trailing separator marks a subfolder;
            // both become local folders, so target itself is made even when not recursive.
            if (name.isEmpty() || name.endsWith(REMOTE_SEPARATOR)) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                // The key is rebuilt as an absolute path so download resolves it from the root,
                // whatever the current folder.
                download(REMOTE_SEPARATOR + p.getProperty(BUCKET) + REMOTE_SEPARATOR + o.getKey(), file.getPath());
            }
        }
    }

    // ---- uploads

    /** Uploads the files in threads, each checked against its ETag; base is the local folder that is uploaded. */
    private void upload(File base, List<File> files, int threads) throws FileTransferException {
        List<UploadThread> uploads = new ArrayList<>();
        // The thread count is threads clamped to between 1 and the number of files: 4 threads for
        // 10 files, 1 for a zero request or an empty list.
        for (int i = 0; i < Math.max(1, Math.min(threads, files.size())); i++)
            uploads.add(new UploadThread(this, true, this, "", base));
        // Files are dealt round-robin: with 4 threads, thread 0 gets files 0, 4 and 8.
        for (int i = 0; i < files.size(); i++)
            uploads.get(i % uploads.size()).getFiles().add(files.get(i));
        for (UploadThread t : uploads) t.start();
        try {
            // Every thread is joined before any result is checked; an interrupt while waiting
            // throws without waiting for the rest.
            for (UploadThread t : uploads) t.join();
        } catch (InterruptedException e) {
            throw new FileTransferException(e);
        }
        // The cache is cleared even when a thread failed, since some files may already be stored.
        cache.clear();
        // The first failed thread in list order supplies the message, and then no upload events
        // are raised for any file.
        for (UploadThread t : uploads)
            if (t.isFailed()) throw new FileTransferException(t.getErrorMessage());
        for (File f : files)
            fire(l -> l.upload(new FileTransferUploadEvent(this, f.getName(), remoteDir, f.getPath(), f.length(), 0)));
    }

    private File localFile(String name) {
        File file = new File(name);
        // Relative names resolve against the session's local folder, not the process's working
        // folder.
        return file.isAbsolute() ? file : new File(localDir, name);
    }

    /**
     * A single file goes through the threaded path as a one-file list with itself as base.
     */
    public void upload(File file) throws FileTransferException { upload(file, List.of(file), 1); }
    /**
     * The ASCII flag is ignored here and in the other overloads that take it.
     */
    public void upload(File file, boolean isASCII) throws FileTransferException { upload(file); }
    public void upload(String filename) throws FileTransferException { upload(localFile(filename)); }
    public void upload(String filename, boolean isASCII) throws FileTransferException { upload(localFile(filename)); }

    /** Uploads a file under the given remote name; its ETag must be its MD5, as in the upload threads. */
    public void upload(File file, String remoteName) throws FileTransferException {
        Properties p = parse(remoteName, false);
        PutObjectOperation put = new PutObjectOperation(p.getProperty(BUCKET), p.getProperty(KEY), file);
        put.setTransferOptions(transferOptions);
        try {
            // The ETag check runs after the object has been stored, so a mismatch throws with the
            // local path as the message but leaves the object in place.
            if (!put.execute(client).getETag().equals(FileDigests.hexDigestOf(file, Md5Digest.create())))
                throw new FileTransferException(formatMessage(this, new String[] {file.getAbsolutePath()}));
        } catch (S3Exception | java.io.IOException e) {
            throw new FileTransferException(e);
        }
        cache.clear();
        fire(l -> l.upload(new FileTransferUploadEvent(this, file.getName(), remoteDir, file.getPath(), file.length(), 0)));
    }

    public void upload(String remoteName, File file) throws FileTransferException { upload(file, remoteName); }
    public void upload(File file, String remoteName, boolean isASCII) throws FileTransferException { upload(file, remoteName); }
    public void upload(String remoteName, String localName) throws FileTransferException { upload(localFile(localName), remoteName); }
    public void upload(String remoteName, String localName, boolean isASCII) throws FileTransferException { upload(localFile(localName), remoteName); }

    public void upload(byte[] array, String remoteName) throws FileTransferException {
        Properties p = parse(remoteName, false);
        try {
            // Unlike the file uploads, this stores the bytes with no ETag check and raises no
            // event; only the cache is cleared.
            client.uploadStream(p.getProperty(BUCKET), p.getProperty(KEY), new ByteArrayInputStream(array));
        } catch (S3Exception e) {
            throw new FileTransferException(e);
        }
        cache.clear();
    }

    public void upload(byte[] array, String remoteName, boolean isASCII) throws FileTransferException { upload(array, remoteName); }

    public void uploadDir(File path) throws FileTransferException { uploadDir(path, 0, true, null, 1); }
    public void uploadDir(File path, String newRemoteDir) throws FileTransferException { uploadDir(path, 0, true, newRemoteDir, 1); }
    public void uploadDir(File path, int level, boolean recursive, String newRemoteDir) throws FileTransferException {
        uploadDir(path, level, recursive, newRemoteDir, 1);
    }

    /** Uploads a local folder, with its subfolders when recursive, into the current folder. */
    public void uploadDir(File path, int level, boolean recursive, String newRemoteDir, int threads) throws FileTransferException {
        List<File> files = new ArrayList<>();
        // The folder itself leads the list, followed by its contents; each entry comes before the
        // contents of its own subfolders.
        files.add(path);
        collect(path, recursive, files);
        upload(path, files, threads);
    }

    private static void collect(File dir, boolean recursive, List<File> files) {
        File[] children = dir.listFiles();
        // listFiles gives null for a path that is not a folder or cannot be read, and then nothing
        // is added, so a plain file uploads just itself.
        if (children == null) return;
        for (File f : children) {
            files.add(f);
            if (recursive && f.isDirectory()) collect(f, true, files);
        }
    }

    public void mupload(Enumeration source) throws FileTransferException {
        while (source.hasMoreElements()) {
            Object next = source.nextElement();
            // Any element that is not a File is taken by its string form as a local name.
            upload(next instanceof File ? (File) next : localFile(next.toString()));
        }
    }

    // ---- local side

    public File getLocalDir() { return localDir; }
    public void setLocalDir(File localDirectory) { localDir = localDirectory; }

    public File makeLocalDir(String path) {
        // Relative paths resolve against the local folder; the File is returned whether or not
        // mkdirs succeeded.
        File dir = localFile(path);
        dir.mkdirs();
        return dir;
    }

    public Enumeration getLocalDirListing() {
        Vector<String> names = new Vector<>();
        // list gives null when the local folder is not a directory, which yields an empty
        // enumeration.
        String[] list = localDir.list();
        if (list != null) for (String n : list) names.add(n);
        return names.elements();
    }

    // ---- settings that an object store keeps no use for

    public void setBlockTransferSize(int size) { blockSize = size; }
    /**
     * Only stored and returned; the transfers in this class do not use it.
     */
    public int getBlockTransferSize() { return blockSize; }
    public void setPreserveFileUploadTimestamp(boolean preserve) { }
    public void setPreserveFileDownloadTimestamp(boolean preserve) { }
    public void setTimeZone(TimeZone tz) { }
    public void setPassive(boolean passive) { }
    /**
     * Fixed at true; setPassive has no effect.
     */
    public boolean getPassive() { return true; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public PrintStream getDebugStream() { return debugStream; }
    public void setDebugStream(PrintStream debugStream) { this.debugStream = debugStream; }
    public int getMode() { return mode; }
    public void setAscii() { mode = 1; }
    public void setBinary() { mode = 0; }
    public void setAuto(boolean enabled) { }
    public void setWireEncoding(String wireEncoding) { this.wireEncoding = wireEncoding; }
    public String getWireEncoding() { return wireEncoding; }
    /**
     * Clears the cached listings; the connection is untouched.
     */
    public void reset() { cache.clear(); }
    public void interrupt() { interrupted = true; }
    public boolean interrupted() { return interrupted; }
    /**
     * The vector accepts duplicates, so a listener added twice is called twice for each event.
     */
    public void addFileTransferListener(FileTransferListener l) { listeners.add(l); }
    public void removeFileTransferListener(FileTransferListener l) { listeners.remove(l); }

    // uploads and downloads run to the end of their file lists
    public void abortDownloadThreads() { }
    public void abortDownloadThread(String name) { }
    public void abortUploadThread(String name) { }
    public void abortUploadThreads() { }

    // ---- what an object store does not offer (no append, no set time, no ranges, no listing masks)

    public Vector getRemoteFileList(String pattern) { throw new UnsupportedOperationException(); }
    public String getDirListingAsString() { throw new UnsupportedOperationException(); }
    public String getDirListingAsString(String pattern) { throw new UnsupportedOperationException(); }
    public void mupload(String mask) { throw new UnsupportedOperationException(); }
    public void mdownload(String mask) { throw new UnsupportedOperationException(); }
    public void mdownload(Enumeration source) { throw new UnsupportedOperationException(); }
    public void setFileTimestamp(String remoteName, Date timestamp) { throw new UnsupportedOperationException(); }
    public void setFileModificationTime(String fileName, Date lastModifiedTime) { throw new UnsupportedOperationException(); }
    public void resumeDownload(String filename, long offset) { throw new UnsupportedOperationException(); }
    public void resumeDownload(String remotePath, String localPath, long offset) { throw new UnsupportedOperationException(); }
    public void resumeUpload(File fileToSend, long offset) { throw new UnsupportedOperationException(); }
    public void resumeUpload(String filename, long offset) { throw new UnsupportedOperationException(); }
    public void resumeUpload(File fileToSend, String remotePath, long offset) { throw new UnsupportedOperationException(); }
    public String uploadUnique(String filename) { throw new UnsupportedOperationException(); }
    public String uploadUnique(File file) { throw new UnsupportedOperationException(); }
    public String uploadUnique(InputStream stream, String filename) { throw new UnsupportedOperationException(); }
    public InputStream getInputStream(String remotePath, long offset) { throw new UnsupportedOperationException(); }
    public OutputStream getOutputStream(String remotePath, long offset, boolean append) { throw new UnsupportedOperationException(); }
}
