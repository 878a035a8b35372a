/*
 * Tests SftpTransfer against SshTestServer instances: one shared server for the class, and
 * short-lived servers in try-with-resources where a test changes server settings such as
 * compression or the host key. Results are checked on the server's root directory on disk. Each
 * test connects as user u, checks files, listings, errors or host-key handling, and disconnects.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.ssh.SshTestServer;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.transport.InvalidHostKeyException;
import com.elrorio.inet.ssh.transport.keyformat.DSSKeyFormat;
import com.elrorio.inet.ssh.util.HostKeyFingerprintVerifier;
import com.elrorio.inet.ssh.util.OpenSSHFingerprintFormatter;
import com.elrorio.inet.ssh.util.SshHostKeys;
import com.elrorio.inet.ssh.util.SshParameters;
import org.apache.sshd.common.compression.BuiltinCompressions;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SftpTransferTest {

    static SshTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new SshTestServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Builds an unconnected transfer to the shared server; "p" is the password the tests treat as
     * correct.
     */
    static SftpTransfer transfer(String password) {
        return new SftpTransfer(new SshParameters("127.0.0.1", server.port(), "u", password));
    }

    @Test
    void operationsReachTheServerDisk(@TempDir Path local) throws Exception {
        SftpTransfer t = transfer("p");
        t.connect();
        t.setLocalDir(local.toFile());
        Files.write(local.resolve("up.txt"), "payload".getBytes());
        t.makeDir("d");
        // After this, relative names resolve inside d, so the upload lands at d/up.txt.
        t.setDir("d");
        t.upload("up.txt");
        assertEquals("payload", Files.readString(server.root.resolve("d/up.txt")));
        List<String> names = new ArrayList<>();
        for (Object o : Collections.list(t.getDirListing())) {
            names.add(((RemoteFile) o).getName());
        }
        assertEquals(List.of("up.txt"), names);
        t.renameFile("up.txt", "moved.txt");
        assertTrue(Files.exists(server.root.resolve("d/moved.txt")));
        File got = t.download("moved.txt", local.resolve("down.txt").toString());
        assertEquals("payload", Files.readString(got.toPath()));
        t.deleteFile("moved.txt");
        // Back in the parent, d is empty once moved.txt is gone, so it can be removed.
        t.setDirUp();
        t.deleteDir("d");
        assertFalse(Files.exists(server.root.resolve("d")));
        // Both levels are created; deleteDir with true then removes x together with y.
        t.makeDirRecursive("x/y");
        assertTrue(t.dirExists("x/y"));
        t.deleteDir("x", true);
        assertFalse(Files.exists(server.root.resolve("x")));
        t.disconnect();
    }

    @Test
    void asciiUploadUsesTheLineSeparator() throws Exception {
        SftpTransfer t = transfer("p");
        t.connect();
        t.a("\r\n");
        // The test expects LF input to reach the server as CRLF when the last argument is true:
        // "a\nb\n" becomes "a\r\nb\r\n".
        t.upload("a\nb\n".getBytes(), "ascii.txt", true);
        assertEquals("a\r\nb\r\n", Files.readString(server.root.resolve("ascii.txt")));
        t.disconnect();
    }

    @Test
    void zlibCompressedSession() throws Exception {
        try (SshTestServer zlib = new SshTestServer()) {
            // Limits this server to zlib, so the session must be compressed; the 100,000 zero
            // bytes must come back at exactly that size.
            zlib.sshd.setCompressionFactories(List.of(BuiltinCompressions.zlib));
            SftpTransfer t = new SftpTransfer(new SshParameters("127.0.0.1", zlib.port(), "u", "p"));
            t.connect();
            t.upload(new byte[100000], "z.bin");
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            t.download(back, "z.bin");
            assertEquals(100000, back.size());
            t.disconnect();
        }
    }

    @Test
    void serverWithOnlyAnRsaHostKeyIsListed() throws Exception {
        try (SshTestServer rsa = new SshTestServer()) {
            // Replaces the host key with a fresh RSA pair, so the client must accept an RSA-only
            // host key.
            rsa.sshd.setKeyPairProvider(KeyPairProvider.wrap(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
            Files.writeString(rsa.root.resolve("r.txt"), "x");
            SftpTransfer t = new SftpTransfer(new SshParameters("127.0.0.1", rsa.port(), "u", "p"));
            t.connect();
            assertEquals("r.txt", ((RemoteFile) t.getDirListing().nextElement()).getName());
            t.disconnect();
        }
    }

    @Test
    void wrongPasswordIsAnAuthenticationError() throws Exception {
        // Counts sessions before the failing connect, then polls up to 50 times at 100 ms, about 5
        // s, for the server to drop the refused one.
        int open = server.sshd.getActiveSessions().size();
        FileTransferException e = assertThrows(FileTransferException.class, () -> transfer("wrong").connect());
        assertInstanceOf(AuthenticationException.class, e.getCause());
        for (int i = 0; i < 50 && server.sshd.getActiveSessions().size() > open; i++)
            Thread.sleep(100);
        assertTrue(server.sshd.getActiveSessions().size() <= open); // the refused connection is closed
    }

    @Test
    void hostKeyFingerprintIsChecked() throws Exception {
        SshHostKeys keys = new SshHostKeys();
        InetAddress host = InetAddress.getByName("127.0.0.1");
        SshParameters params = new SshParameters("127.0.0.1", server.port(), "u", "p");
        params.setHostKeyVerifier(new HostKeyFingerprintVerifier(keys));
        // With only a bogus fingerprint known, the real key fails, and the cause is
        // InvalidHostKeyException.
        keys.addKey(host, "00:11");
        FileTransferException e = assertThrows(FileTransferException.class, () -> new SftpTransfer(params).connect());
        assertInstanceOf(InvalidHostKeyException.class, e.getCause());
        // The server key's fingerprint in OpenSSH format, built from the public key's DSS
        // encoding.
        String fingerprint = new OpenSSHFingerprintFormatter().format(new DSSKeyFormat().format(server.hostKey.getPublic()));
        keys.addKey(host, fingerprint);
        new SshHostKeys(keys).removeKey(host, fingerprint); // a copy changes on its own
        // The same params are reused; keys now also holds the real fingerprint, so this connect
        // succeeds.
        SftpTransfer ok = new SftpTransfer(params);
        ok.connect();
        assertTrue(ok.isConnected());
        ok.disconnect();
    }
}
