/*
 * Tests FtpsTransfer and FtpsImplicitTransfer against one FtpsServer that is started in a JUnit
 * temp directory before all tests and stopped after them. Each test makes its own transfer, and
 * connect sets the shared local directory on it before connecting. Results are checked by reading
 * the server's home directory on disk. All tests share that home and the local directory, so each
 * test uses its own file names.
 */
package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpsTransferTest {
    @TempDir
    static File dir;
    static FtpsServer server;
    static File local;

    @BeforeAll
    static void start() throws Exception {
        server = new FtpsServer(dir);
        local = new File(dir, "local");
        local.mkdirs();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Drains the raw Enumeration from getDirListing into a list, casting each element to
     * RemoteFile.
     */
    static List<RemoteFile> files(FtpsTransfer transfer) throws Exception {
        List<RemoteFile> files = new ArrayList<>();
        for (Enumeration e = transfer.getDirListing(); e.hasMoreElements();) {
            files.add((RemoteFile) e.nextElement());
        }
        return files;
    }

    static List<String> names(FtpsTransfer transfer) throws Exception {
        return files(transfer).stream().map(RemoteFile::getFilename).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Sets the local directory before connecting and returns the same transfer, so a test can
     * create and connect it in one expression.
     */
    static FtpsTransfer connect(FtpsTransfer transfer) throws Exception {
        transfer.setLocalDir(local);
        transfer.connect();
        return transfer;
    }

    /** Records the events of a transfer: the handshake's peer certificates and the commands. */
    static List<Object> events(FtpsTransfer transfer) {
        List<Object> events = new ArrayList<>();
        // Because the listener is a dynamic proxy, every FileTransferListener method records its
        // first argument, whatever the method's name. Calls without arguments are skipped, and the
        // handler returns null in both cases.
        transfer.addFileTransferListener((FileTransferListener) Proxy.newProxyInstance(
                FileTransferListener.class.getClassLoader(), new Class<?>[] {FileTransferListener.class},
                (proxy, method, args) -> args != null && events.add(args[0]) ? null : null));
        return events;
    }

    @Test
    void explicitTlsConnectsAndLists() throws Exception {
        // Written straight into the server home, so the listing must show a known file and a known
        // folder.
        Files.writeString(new File(server.home, "listed.txt").toPath(), "x");
        new File(server.home, "folder").mkdir();
        FtpsTransfer transfer = new FtpsTransfer("127.0.0.1", "u", "p", server.explicitPort);
        List<Object> events = events(transfer);
        connect(transfer);
        assertTrue(names(transfer).contains("listed.txt"));
        assertTrue(files(transfer).stream().anyMatch(f -> f.getFilename().equals("folder") && f.isDirectory()));
        // The handshake event must carry at least one server certificate, which shows the listener
        // was called during TLS setup.
        assertTrue(events.stream().anyMatch(e -> e instanceof SslHandshakeEvent
                && ((SslHandshakeEvent) e).getPeerCertificates().length > 0));
        // Both flags must be true after a listing has run over a data connection.
        assertTrue(transfer.isEncrypted() && transfer.isDataSecure());
        transfer.disconnect();
    }

    @Test
    void implicitTlsConnectsAndLists() throws Exception {
        Files.writeString(new File(server.home, "implicit.txt").toPath(), "x");
        FtpsTransfer transfer = connect(new FtpsImplicitTransfer("127.0.0.1", "u", "p", server.implicitPort));
        assertTrue(names(transfer).contains("implicit.txt"));
        assertTrue(transfer.isEncrypted());
        transfer.disconnect();
    }

    @Test
    void uploadsAndDownloadsFiles() throws Exception {
        // 100,000 random bytes from seed 1 give content that repeats from run to run and spans
        // many network buffers.
        byte[] data = new byte[100_000];
        new java.util.Random(1).nextBytes(data);
        File file = new File(local, "up.bin");
        Files.write(file.toPath(), data);
        FtpsTransfer transfer = connect(new FtpsTransfer("127.0.0.1", "u", "p", server.explicitPort));
        transfer.upload(file);
        assertArrayEquals(data, Files.readAllBytes(new File(server.home, "up.bin").toPath()));
        // Removing the local copy makes the download write a new file, so the assertion can't pass
        // on the original.
        file.delete();
        File back = transfer.download("up.bin");
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        transfer.disconnect();
    }

    @Test
    void asciiModeGivesTheReceiverItsLineEndings() throws Exception {
        FtpsTransfer transfer = connect(new FtpsTransfer("127.0.0.1", "u", "p", server.explicitPort));
        transfer.getDirListing();
        String separator = System.getProperty("line.separator");
        // line.separator is JVM-wide, so it is set to CRLF only for this test and restored in
        // finally. Expected trace: the local "a\r\nb\r\n" is stored on the server as "a\nb\n", and
        // the download turns it back into "a\r\nb\r\n".
        System.setProperty("line.separator", "\r\n");
        try {
            File file = new File(local, "crlf.txt");
            Files.writeString(file.toPath(), "a\r\nb\r\n");
            transfer.setAscii();
            transfer.upload(file);
            assertEquals("a\nb\n", Files.readString(new File(server.home, "crlf.txt").toPath()));
            file.delete();
            assertEquals("a\r\nb\r\n", Files.readString(transfer.download("crlf.txt").toPath()));
        } finally {
            System.setProperty("line.separator", separator);
            transfer.disconnect();
        }
    }

    @Test
    void folderTreeGoesUpAndDownOnWorkerConnections() throws Exception {
        File tree = new File(local, "tree");
        new File(tree, "sub").mkdirs();
        Files.writeString(new File(tree, "a.txt").toPath(), "a");
        Files.writeString(new File(tree, "sub/b.txt").toPath(), "b");
        FtpsTransfer transfer = connect(new FtpsTransfer("127.0.0.1", "u", "p", server.explicitPort));
        // The tree is sent both ways with multi-connection on; the test checks only that the
        // nested files arrive intact.
        transfer.setMultiConnection(true);
        transfer.uploadDir(tree, "/tree");
        assertEquals("b", Files.readString(new File(server.home, "tree/sub/b.txt").toPath()));
        File down = new File(dir, "down");
        down.mkdirs();
        // The remote folder "/tree" is downloaded under down, so it lands in down/tree with its
        // sub folder.
        transfer.setLocalDir(down);
        transfer.downloadDir("/tree");
        assertEquals("a", Files.readString(new File(down, "tree/a.txt").toPath()));
        assertEquals("b", Files.readString(new File(down, "tree/sub/b.txt").toPath()));
        transfer.disconnect();
    }

    @Test
    void renamesMakesAndDeletesRemotely() throws Exception {
        Files.writeString(new File(server.home, "old.txt").toPath(), "x");
        FtpsTransfer transfer = connect(new FtpsTransfer("127.0.0.1", "u", "p", server.explicitPort));
        transfer.renameFile("old.txt", "new.txt");
        transfer.makeDir("made");
        // Files.writeString returns the path it wrote, which becomes the local File; it is
        // uploaded under the remote name made/in.txt.
        transfer.upload(new File(Files.writeString(new File(local, "in.txt").toPath(), "y").toString()), "made/in.txt");
        assertTrue(new File(server.home, "new.txt").isFile() && new File(server.home, "made/in.txt").isFile());
        transfer.deleteFile("new.txt");
        // With true, made is removed even though it still holds in.txt.
        transfer.deleteDir("made", true);
        assertTrue(!new File(server.home, "new.txt").exists() && !new File(server.home, "made").exists());
        // The server refuses to delete a missing file, and the exception carries its error reply
        // code, 400 or above.
        FileTransferException e = assertThrows(FileTransferException.class, () -> transfer.deleteFile("missing"));
        assertTrue(e.getReplyCode() >= 400);
        transfer.disconnect();
    }

    @Test
    void clientCertificateFromKeyStoreFileIsSent() throws Exception {
        FtpsTransfer without = new FtpsTransfer("127.0.0.1", "u", "p", server.clientCertPort);
        // The listener needs a client certificate, so connecting without one must fail.
        assertThrows(FileTransferException.class, () -> connect(without));
        FtpsTransfer transfer = new FtpsTransfer("127.0.0.1", "u", "p", server.clientCertPort);
        // The key store file and the password "secret" are the ones FtpsServer made with keytool.
        transfer.setClientCertificate(server.clientKeyStore.getPath(), "secret", "");
        connect(transfer);
        assertNotNull(transfer.getDir());
        transfer.disconnect();
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        FtpsTransfer transfer = new FtpsTransfer("127.0.0.1", "u", "wrong", server.explicitPort);
        FileTransferException e = assertThrows(FileTransferException.class, () -> connect(transfer));
        // 530 is the FTP reply for a failed login; after it, the transfer must not report itself
        // connected.
        assertEquals(530, e.getReplyCode());
        assertTrue(!transfer.isConnected());
    }
}
