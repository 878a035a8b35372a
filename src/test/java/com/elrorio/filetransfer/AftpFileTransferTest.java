/*
 * Runs AftpFileTransfer against an AftpServer started in the same JVM. The server serves one
 * temporary directory as remote and the client uses another as local. Most tests build both
 * through connect(), and after each test the client is disconnected and the server closed. The
 * tests cover protocol version selection, upload and download of random and text data, compression
 * with AES, resumed download, TLS streams, remote file operations and a refused login. Two further
 * tests reach below the client, into the chunk reader and datagram decoding.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.client.ProtocolClient;
import com.elrorio.inet.client.TransferSession;
import com.elrorio.inet.fetch.Reader2;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Data;
import com.elrorio.inet.fetch.transfer.protocol.session.messages.Packet;
import com.elrorio.stubs.aftp.AftpServer;
import com.elrorio.util.net.ssl.SslContexts;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The accelerated transfer protocol's jobs through AftpFileTransfer against the stand-in server.
 */
class AftpFileTransferTest {

    @TempDir
    File remote;
    @TempDir
    File local;

    private AftpServer server;
    private AftpFileTransfer transfer;

    /**
     * The server accepts user "user" with password "secret" within the given version range. The
     * client dials the port that start returns. Both fields are set before connect runs, so a
     * failed login still leaves them for the checks and cleanup.
     */
    private AftpFileTransfer connect(int minVersion, int maxVersion, String password) throws Exception {
        server = new AftpServer(remote, "user", "secret", minVersion, maxVersion, null);
        int port = server.start(0);
        transfer = new AftpFileTransfer("127.0.0.1", port, "user", password);
        transfer.setLocalDir(local);
        transfer.connect();
        return transfer;
    }

    @AfterEach
    void stop() {
        // The null checks cover tests that fail, or build things themselves, before a client or
        // server exists.
        if (transfer != null) {
            transfer.disconnect();
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * getDirListing yields RemoteFile items in an Enumeration; their names are collected in the
     * order given.
     */
    private static List<String> names(AftpFileTransfer transfer) throws FileTransferException {
        List<String> names = new ArrayList<String>();
        for (Object file : Collections.list(transfer.getDirListing())) {
            names.add(((RemoteFile) file).getFilename());
        }
        return names;
    }

    private byte[] localFile(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so the same size always gives the same bytes.
        new Random(size).nextBytes(data);
        Files.write(new File(local, name).toPath(), data);
        return data;
    }

    @Test
    void listsOverVersion3() throws Exception {
        Files.write(new File(remote, "a.txt").toPath(), new byte[] {1, 2, 3});
        new File(remote, "sub").mkdir();
        connect(2, 3, "secret");
        // A range that reaches version 3 must give a TransferSession; the version-2-only server in
        // the next test gives a ProtocolClient.
        assertInstanceOf(TransferSession.class, transfer.getImplementation());
        assertEquals(List.of("sub", "a.txt"), names(transfer));
    }

    @Test
    void fallsBackToVersion2() throws Exception {
        Files.write(new File(remote, "a.txt").toPath(), new byte[] {1, 2, 3});
        connect(2, 2, "secret");
        assertInstanceOf(ProtocolClient.class, transfer.getImplementation());
        assertEquals(List.of("a.txt"), names(transfer));
        // One million random bytes go up over version 2 and are compared byte for byte in the
        // server's directory.
        byte[] data = localFile("v2.bin", 1_000_000);
        transfer.upload(new File(local, "v2.bin"), "copy.bin");
        assertArrayEquals(data, Files.readAllBytes(new File(remote, "copy.bin").toPath()));
    }

    @Test
    void uploadsAndDownloadsTheSameBytes() throws Exception {
        connect(2, 3, "secret");
        byte[] data = localFile("big.bin", 3_000_000);
        // Without a target name, the upload keeps the local name big.bin on the server.
        transfer.upload(new File(local, "big.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(remote, "big.bin").toPath()));
        transfer.download("big.bin", "back.bin");
        assertArrayEquals(data, Files.readAllBytes(new File(local, "back.bin").toPath()));
        // After the round trip, sameChecksum must confirm that the downloaded copy matches the
        // remote file.
        assertTrue(transfer.sameChecksum(new File(local, "back.bin"), "big.bin"));
    }

    @Test
    void compressesAndEnciphersTheData() throws Exception {
        connect(2, 3, "secret");
        // The pattern *.log covers the app.log written below, and AES is chosen for the data.
        transfer.setCompressionDecision(0L, "*.log");
        transfer.setDataProtectionAlgorithm("AES");
        StringBuilder text = new StringBuilder();
        // Lines are appended until the text reaches 2,000,000 characters.
        for (int i = 0; text.length() < 2_000_000; i++) {
            text.append("line ").append(i).append('\n');
        }
        byte[] data = text.toString().getBytes("UTF-8");
        Files.write(new File(local, "app.log").toPath(), data);
        transfer.upload(new File(local, "app.log"));
        assertArrayEquals(data, Files.readAllBytes(new File(remote, "app.log").toPath()));
        transfer.download("app.log", "back.log");
        assertArrayEquals(data, Files.readAllBytes(new File(local, "back.log").toPath()));
    }

    @Test
    void resumesAnInterruptedDownload() throws Exception {
        byte[] data = new byte[2_000_000];
        new Random(7).nextBytes(data);
        Files.write(new File(remote, "part.bin").toPath(), data);
        // The local file is 1,200,000 bytes, but only its first 700,000 match the remote file; the
        // rest are zeros. Resuming at 700,000 must overwrite that zero tail and grow the file to
        // the full 2,000,000 remote bytes.
        byte[] partial = new byte[1_200_000];
        System.arraycopy(data, 0, partial, 0, 700_000);
        Files.write(new File(local, "part.bin").toPath(), partial);
        connect(2, 3, "secret");
        transfer.resumeDownload("part.bin", "part.bin", 700_000);
        assertArrayEquals(data, Files.readAllBytes(new File(local, "part.bin").toPath()));
    }

    @Test
    void streamsOverTls() throws Exception {
        File store = new File(local, "server.p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname",
                "CN=localhost", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        // The server presents the store's key with the platform's default trust. The client is
        // given the same store, which holds the server's certificate.
        server = new AftpServer(remote, "user", "secret", 2, 3, SslContexts.create("TLS", keys, "changeit", null, false));
        transfer = new AftpFileTransfer("127.0.0.1", server.start(0), "user", "secret", AftpFileTransfer.SecurityMode.TLS);
        transfer.setKeyStore(keys);
        transfer.setKeyStorePassword("changeit");
        transfer.connect();
        byte[] data = new byte[600_000];
        new Random(5).nextBytes(data);
        // Closing the stream ends the upload before the server's copy is compared.
        try (OutputStream out = transfer.getOutputStream("s.bin", 0, false)) {
            out.write(data);
        }
        assertArrayEquals(data, Files.readAllBytes(new File(remote, "s.bin").toPath()));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // transferTo copies the whole remote stream into memory.
        try (InputStream in = transfer.getInputStream("s.bin", 0)) {
            in.transferTo(back);
        }
        assertArrayEquals(data, back.toByteArray());
    }

    @Test
    void makesRenamesStatsAndDeletes() throws Exception {
        connect(2, 3, "secret");
        transfer.makeDir("docs");
        assertTrue(new File(remote, "docs").isDirectory());
        transfer.upload("x".getBytes(), "docs/a.txt");
        transfer.renameFile("docs/a.txt", "docs/b.txt");
        assertEquals(1, transfer.getFilesize("docs/b.txt"));
        // The timestamp is 1,000,000,000,000 milliseconds since the epoch and must come back
        // exactly.
        transfer.setFileTimestamp("docs/b.txt", new Date(1_000_000_000_000L));
        assertEquals(1_000_000_000_000L, transfer.getFileTimestamp("docs/b.txt").getTime());
        assertFalse(transfer.exists("docs/a.txt"));
        transfer.upload("x".getBytes(), "docs/c.txt");
        transfer.upload("x".getBytes(), "c.txt");
        transfer.setDir("docs");
        // mdelete takes the regex c\..*, meaning "c", a literal dot, then anything. It applies in
        // the current directory docs, so the top-level c.txt survives while docs/c.txt goes.
        transfer.mdelete("c\\..*");
        assertTrue(new File(remote, "c.txt").exists());
        assertFalse(new File(remote, "docs/c.txt").exists());
        transfer.setDir("/");
        // By now docs holds only b.txt, which is deleted before the directory itself.
        transfer.deleteFile("docs/b.txt");
        transfer.deleteDir("docs");
        assertFalse(new File(remote, "docs").exists());
        // Asking for the size of the removed directory must throw FileTransferException.
        assertThrows(FileTransferException.class, () -> transfer.getFilesize("docs"));
    }

    @Test
    void refusesABadPassword() throws Exception {
        assertThrows(ConnectionRejectedException.class, () -> connect(2, 3, "wrong"));
        // transfer was assigned before connect threw, so it can be asked here whether it is
        // connected.
        assertFalse(transfer.isConnected());
    }

    @Test
    void aReadErrorBehindAFullQueueReachesTheSender() throws Exception {
        // The stream yields 32 zero bytes and then throws IOException.
        Reader2 reader = new Reader2(1, new InputStream() {
            int left = 32;

            public int read() throws IOException {
                if (left-- == 0)
                    throw new IOException();
                return 0;
            }
        }, 8, 1, 3);
        reader.start();
        // The pause gives the reader thread time to run ahead of the consumer before any chunk is
        // taken.
        Thread.sleep(500);
        // Four chunks must come out and the fifth call must throw the stream's IOException. The
        // 5-second preemptive timeout turns a hang into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            for (int i = 0; i < 4; i++)
                assertNotNull(reader.readChunk());
            assertThrows(IOException.class, reader::readChunk);
        });
    }

    @Test
    void aDatagramWithANegativeLengthOrCountIsRefused() throws Exception {
        for (int field : new int[] {17, 13}) { // the data length, the segment count
            // Each pass corrupts one field of a valid encoded Data packet, and decode must throw
            // IOException instead of accepting the value.
            byte[] bytes = new Data(1, 0, 0, 1, new byte[4]).encode();
            bytes[field] = (byte) 0xff;
            assertThrows(IOException.class, () -> Packet.decode(bytes, bytes.length));
        }
    }
}
