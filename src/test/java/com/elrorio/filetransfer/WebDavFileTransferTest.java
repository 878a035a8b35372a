/*
 * Tests WebDavFileTransfer against a WebDavHost (Tomcat's WebDAV servlet) that is started once per
 * class over a static temp folder. Each test also gets its own fresh local folder. Transfers come
 * from host.connect, already connected with the local folder set, and results are checked by
 * reading host.root directly on disk. The tests cover listing over both schemes, worker copies,
 * single-file and tree transfers in both uploadDir and downloadDir forms, resuming interrupted
 * transfers from a byte offset, and folder operations. A wrong password must fail at connect.
 */
package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebDavFileTransferTest {

    @TempDir
    static Path dir;
    /**
     * Shared by all tests, so files written into host.root stay visible to later tests.
     */
    static WebDavHost host;
    /**
     * Not static, so each test gets an empty local folder.
     */
    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        host = new WebDavHost(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /**
     * Byte i is i*31+seed cut to 8 bits; for example data(3, 1) is 1, 32, 63. Different seeds give
     * different contents, so mixing two sources shows up in the comparisons.
     */
    private static byte[] data(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /**
     * A list keeps order and duplicates, so an equality check against List.of also proves that a
     * name appears only once.
     */
    private static List<String> names(FileTransfer transfer) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object file : Collections.list(transfer.getDirListing())) {
            names.add(((RemoteFile) file).getName());
        }
        return names;
    }

    @Test
    void connectsOverHttpAndHttpsAndLists() throws Exception {
        Files.write(host.root.resolve("listed.txt"), data(10, 1));
        // The same steps run over plain HTTP and then HTTPS; the secure run trusts the host's
        // certificate through host.connect.
        for (boolean secure : new boolean[] {false, true}) {
            WebDavFileTransfer transfer = host.connect(secure, WebDavHost.PASSWORD, local.toFile());
            assertTrue(names(transfer).contains("listed.txt"), "secure=" + secure);
            // The copy is connected and disconnected on its own, and the original transfer must
            // still upload afterwards.
            FileTransfer worker = transfer.copy();
            worker.connect();
            worker.disconnect();
            transfer.upload(host.root.resolve("listed.txt").toFile(), "again.txt");
            transfer.disconnect();
        }
    }

    @Test
    void uploadsAndDownloadsFileAndTree() throws Exception {
        Path tree = Files.createDirectories(local.resolve("up/tree/sub"));
        Files.write(tree.resolve("b.bin"), data(70000, 2));
        Files.write(tree.getParent().resolve("a.bin"), data(1000, 3));
        File single = Files.write(local.resolve("up/single.bin"), data(5000, 4)).toFile();
        WebDavFileTransfer transfer = host.connect(false, WebDavHost.PASSWORD, local.toFile());
        transfer.upload(single);
        // The tree is uploaded twice, first through the one-argument form and then through the
        // five-argument form over the files that already exist. Either way it lands under its own
        // name "tree" at the remote root.
        transfer.uploadDir(tree.getParent().toFile());
        transfer.uploadDir(tree.getParent().toFile(), 0, true, null, 2);
        assertArrayEquals(data(70000, 2), Files.readAllBytes(host.root.resolve("tree/sub/b.bin")));

        File back = Files.createDirectories(local.resolve("back")).toFile();
        transfer.setLocalDir(back);
        transfer.download("single.bin");
        transfer.downloadDir("tree");
        // A fresh local folder is used, so the five-argument downloadDir writes into an empty
        // place and its result is checked apart from the first one.
        transfer.setLocalDir(Files.createDirectories(local.resolve("back2")).toFile());
        transfer.downloadDir("tree", 0, true, 2);
        assertArrayEquals(data(5000, 4), Files.readAllBytes(back.toPath().resolve("single.bin")));
        assertArrayEquals(data(1000, 3), Files.readAllBytes(back.toPath().resolve("tree/a.bin")));
        assertArrayEquals(data(70000, 2), Files.readAllBytes(back.toPath().resolve("tree/sub/b.bin")));
        assertArrayEquals(data(70000, 2), Files.readAllBytes(local.resolve("back2/tree/sub/b.bin")));
        assertArrayEquals(data(1000, 3), Files.readAllBytes(local.resolve("back2/tree/a.bin")));
        transfer.disconnect();
    }

    @Test
    void resumesInterruptedDownloadAndUploadWithRanges() throws Exception {
        // 3,000,000 bytes span many progress events, so interrupting at the first non-empty one
        // leaves a partial file.
        byte[] remote = data(3000000, 5);
        Files.write(host.root.resolve("resume.bin"), remote);
        WebDavFileTransfer transfer = host.connect(false, WebDavHost.PASSWORD, local.toFile());
        AtomicBoolean once = new AtomicBoolean();
        // A dynamic proxy implements the listener: every call returns null, and only the first
        // "progress" call with more than 0 bytes interrupts the transfer. The AtomicBoolean makes
        // sure only one interrupt happens.
        transfer.addFileTransferListener((FileTransferListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileTransferListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("progress") && ((FileTransferProgressEvent) args[0]).getBytes() > 0
                            && once.compareAndSet(false, true)) {
                        transfer.interrupt();
                    }
                    return null;
                }));
        // The download returns its local file, which here holds only the bytes received before the
        // interrupt.
        File partial = transfer.download("resume.bin");
        long got = partial.length();
        assertTrue(got > 0 && got < remote.length, "interrupted at " + got);
        byte[] mine = data(3000000, 6);
        // The partial file is overwritten with seed-6 bytes of the same length. A resume that
        // keeps the local prefix then differs visibly from a full re-download.
        Files.write(partial.toPath(), Arrays.copyOf(mine, (int) got));
        transfer.reset();
        // Resuming from got must leave bytes [0, got) as the local seed-6 bytes and fill [got,
        // end) with the remote ones.
        transfer.resumeDownload("resume.bin", got);
        byte[] back = Files.readAllBytes(partial.toPath());
        assertArrayEquals(Arrays.copyOf(mine, (int) got), Arrays.copyOf(back, (int) got));
        assertArrayEquals(Arrays.copyOfRange(remote, (int) got, remote.length), Arrays.copyOfRange(back, (int) got, back.length));

        Files.write(local.resolve("up.bin"), mine);
        // The server file holds the first 40000 remote bytes. Resuming the upload at 40000 should
        // yield remote[0..40000) followed by mine[40000..3000000).
        Files.write(host.root.resolve("part.bin"), Arrays.copyOf(remote, 40000));
        transfer.resumeUpload(local.resolve("up.bin").toFile(), "part.bin", 40000);
        back = Files.readAllBytes(host.root.resolve("part.bin"));
        assertArrayEquals(Arrays.copyOf(remote, 40000), Arrays.copyOf(back, 40000));
        assertArrayEquals(Arrays.copyOfRange(mine, 40000, mine.length), Arrays.copyOfRange(back, 40000, back.length));
        transfer.disconnect();
    }

    @Test
    void makesRenamesAndDeletes() throws Exception {
        WebDavFileTransfer transfer = host.connect(false, WebDavHost.PASSWORD, local.toFile());
        // The folder is made, renamed and checked on disk, where "made" must be gone.
        transfer.makeDir("made");
        transfer.renameFile("made", "renamed");
        assertTrue(Files.isDirectory(host.root.resolve("renamed")));
        assertFalse(Files.exists(host.root.resolve("made")));
        transfer.setDir("renamed");
        transfer.upload(Files.write(local.resolve("gone.txt"), data(10, 6)).toFile());
        assertEquals(List.of("gone.txt"), names(transfer));
        assertTrue(transfer.exists("gone.txt"));
        transfer.deleteFile("gone.txt");
        assertEquals(List.of(), names(transfer));
        assertFalse(transfer.exists("gone.txt"));
        transfer.upload(".part", local.resolve("gone.txt").toFile()); // under a temporary name, then renamed
        assertEquals(List.of("gone.txt"), names(transfer));
        transfer.deleteFile("gone.txt");
        transfer.upload(data(5, 7), "bytes.txt"); // into the current folder
        assertArrayEquals(data(5, 7), Files.readAllBytes(host.root.resolve("renamed/bytes.txt")));
        transfer.setDirUp();
        String top = transfer.getDir();
        // A failing lookup under a subfolder must throw and still leave the current folder where
        // it was.
        assertThrows(FileTransferException.class, () -> transfer.getFileTimestamp("renamed/none.txt"));
        assertEquals(top, transfer.getDir());
        // The one-argument deleteDir removes "renamed" even though bytes.txt is still inside it.
        transfer.deleteDir("renamed");
        assertFalse(Files.exists(host.root.resolve("renamed")));
        transfer.disconnect();
    }

    @Test
    void wrongPasswordFails() {
        // The wrong password makes connect inside host.connect throw.
        assertThrows(FileTransferException.class, () -> host.connect(false, "wrong", local.toFile()));
    }
}
