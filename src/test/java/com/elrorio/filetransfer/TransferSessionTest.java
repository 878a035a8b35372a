/*
 * Tests the S3 session against an S3Host started once over a shared temp folder: each test builds
 * a SiteProfile, lets TransferFactory turn it into a TransferSession, connects it, and checks what
 * the session lists, uploads, downloads, renames and deletes. The site's remote root field carries
 * the secret key, so a wrong value there makes connect fail. Names given with a leading slash are
 * absolute, and the first path segment is a bucket. The AppContext2 must exist before any session
 * is built, which the class-level setup ensures by running before every test.
 */
package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.Protocol;
import com.amazonaws.services.s3.model.Region;
import com.elrorio.ftpapplet.AppContext2;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.ftpapplet.transfer.TransferFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The S3 session as the window's TransferFactory builds it for HTTP and HTTPS sites, against s3mock (S3Host). */
class TransferSessionTest {
    @TempDir
    static Path dir;
    /**
     * Shared by all tests: started in start and closed in stop, so objects and buckets left by one
     * test are still there in the next.
     */
    static S3Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new S3Host(dir);
        new AppContext2(); // the context the factories read
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * The port follows the protocol, so HTTP and HTTPS reach different host ports. The local
     * folder is set before connect, and a failing connect throws out of this helper, which
     * wrongSecretKeyFailsToConnect relies on.
     */
    static TransferSession session(Protocol protocol, String secret) throws Exception {
        SiteProfile site = new SiteProfile("s3");
        site.setProtocol(protocol.toString());
        site.setHost("127.0.0.1");
        site.setPort(host.port(protocol == Protocol.HTTPS));
        site.setUsername(S3Host.ID);
        site.setRemoteRoot(secret);
        TransferSession session = (TransferSession) TransferFactory.createTransfer(site);
        session.setLocalDir(dir.toFile());
        session.connect();
        return session;
    }

    /**
     * A TreeSet drops duplicates and ignores listing order, so callers can compare it with Set.of.
     */
    static Set<String> names(FileTransfer session) throws FileTransferException {
        Set<String> names = new TreeSet<>();
        Collections.list(session.getDirListing()).forEach(f -> names.add(((RemoteFile) f).getName()));
        return names;
    }

    /**
     * The Random is seeded with the size, so a given size always yields the same bytes. Parent
     * folders are created first, so nested names such as "folder/sub/two.bin" can be written.
     */
    static Path file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.write(dir.resolve(name), bytes);
    }

    @ParameterizedTest
    @EnumSource(names = {"HTTP", "HTTPS"})
    void connectsListsBucketsAndOpensOne(Protocol protocol) throws Exception {
        TransferSession session = session(protocol, S3Host.SECRET);
        // The absolute key "/files/HTTP.txt" puts the object in bucket "files", which is why the
        // root listing must then show "files".
        session.upload(new byte[3], "/files/" + protocol + ".txt");
        assertTrue(names(session).contains("files"));
        session.setDir("files");
        // After entering a bucket, the current folder reads back with leading and trailing
        // slashes.
        assertEquals("/files/", session.getDir());
        assertTrue(names(session).contains(protocol + ".txt"));
        session.disconnect();
        assertFalse(session.isConnected());
    }

    @Test
    void makesBucketInRegion() throws Exception {
        TransferSession session = session(Protocol.HTTP, S3Host.SECRET);
        // Both a bucket made with an explicit region and a plain makeDir at the root appear as
        // top-level entries.
        session.createBucket("regional", Region.EU_Ireland);
        assertTrue(names(session).contains("regional"));
        session.makeDir("plain");
        assertTrue(names(session).contains("plain"));
    }

    @Test
    void uploadsFilesAndFolderCheckedByEtagAndDownloadsThem() throws Exception {
        TransferSession session = session(Protocol.HTTP, S3Host.SECRET);
        session.setDir("/files/up");
        Path one = file("one.bin", 70000);
        Path nested = file("folder/sub/two.bin", 1234);
        file("folder/three.bin", 10);
        session.upload(one.toFile());
        // The folder arrives under its own name in /files/up, so the listing shows "one.bin" and
        // "folder" side by side.
        session.uploadDir(dir.resolve("folder").toFile(), 0, true, null, 2);
        assertEquals(Set.of("one.bin", "folder"), names(session));
        session.setDir("folder");
        assertEquals(Set.of("sub", "three.bin"), names(session));
        // The relative remote path is resolved against the current folder /files/up/folder.
        assertTrue(session.sameChecksum(nested.toFile(), "sub/two.bin"));

        session.setDir("..");
        Path down = Files.createDirectory(dir.resolve("down"));
        session.setLocalDir(down.toFile());
        session.download("one.bin", down.resolve("one.bin").toString());
        assertArrayEquals(Files.readAllBytes(one), Files.readAllBytes(down.resolve("one.bin")));
        // The folder is written beneath the local folder set just above, so "folder/sub/two.bin"
        // lands at down/folder/sub/two.bin.
        session.downloadDir("folder");
        assertArrayEquals(Files.readAllBytes(nested), Files.readAllBytes(down.resolve("folder/sub/two.bin")));
    }

    @Test
    void uploadWhoseEtagIsNotItsMd5Fails() throws Exception {
        TransferSession session = session(Protocol.HTTP, S3Host.SECRET);
        session.setDir("/files");
        Path file = file("tampered.bin", 100);
        // Both overloads, the one taking only the file and the one also naming the remote target,
        // must throw for this file.
        assertThrows(FileTransferException.class, () -> session.upload(file.toFile()));
        assertThrows(FileTransferException.class, () -> session.upload(file.toFile(), "tampered.bin"));
        session.setDir("/");
        file("no_bucket/f.bin", 1); // a folder at the top is a bucket, and "_" is no bucket name
        assertThrows(FileTransferException.class, () -> session.uploadDir(dir.resolve("no_bucket").toFile()));
    }

    @Test
    void renamesAndDeletes() throws Exception {
        TransferSession session = session(Protocol.HTTP, S3Host.SECRET);
        session.setDir("/files/edit/");
        // Names without a leading slash go under /files/edit/. The key "dir/inner.txt" makes "dir"
        // show up as a folder entry.
        session.upload("x".getBytes(), "old.txt");
        session.upload("y".getBytes(), "dir/inner.txt");
        session.renameFile("old.txt", "new.txt");
        assertEquals(Set.of("new.txt", "dir"), names(session));
        session.deleteFile("new.txt");
        // The true flag lets the folder go together with its content, so the listing ends up
        // empty.
        session.deleteDir("dir", true);
        assertEquals(Set.of(), names(session));
    }

    @Test
    void folderDownloadSkipsAKeyThatClimbsOutOfTheFolder() throws Exception {
        TransferSession session = session(Protocol.HTTP, S3Host.SECRET);
        session.upload("ok".getBytes(), "/files/n1/n2/ok.txt");
        session.upload("top".getBytes(), "/files/top.txt");
        // The object is written straight through the underlying S3 client, which lets its key keep
        // the ".." segments.
        TransferSession.clientOf(session).getClient().putObject("files", "n1/n2/../../top.txt", "other");
        // The local folder is L/M, so the folder n1/n2 downloads into L/M/n2. The stray key's
        // remainder "../../top.txt" would resolve from L/M/n2 to L/top.txt, which is the file that
        // must not appear.
        Path local = Files.createDirectories(dir.resolve("L/M/n2"));
        session.setLocalDir(local.getParent().toFile());
        session.downloadDir("/files/n1/n2");
        assertTrue(Files.exists(local.resolve("ok.txt")));
        assertFalse(Files.exists(dir.resolve("L/top.txt")));
    }

    @Test
    void wrongSecretKeyFailsToConnect() {
        // The secret travels in the remote root field, so "wrong" is a bad key and connect must
        // throw.
        assertThrows(FileTransferException.class, () -> session(Protocol.HTTP, "wrong"));
    }
}
