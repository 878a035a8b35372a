/*
 * Checks the project's SFTP clients against an SSH test server whose root holds dir/a.txt with the
 * ten bytes "hello sftp". Each call to channel opens a fresh SSH connection and sftp subsystem
 * channel. listStatRead drives that channel through a listing, two stats and one read, then closes
 * the client. The last test swaps the server's session channel factory for one that closes on a
 * subsystem request, expects channel to fail, then puts the old factories back.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.encoding2.Config;
import com.elrorio.inet.encoding2.transport.SocketAdapter;
import com.elrorio.inet.filesystem.AccessMode;
import com.elrorio.inet.filesystem.RandomAccessOptions;
import com.elrorio.inet.filesystem.RemoteFile;
import com.elrorio.inet.filesystem.RemoteRandomAccessFile;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v4.SftpClient4;
import com.elrorio.inet.ssh.AbstractChannelRequest;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.SshTestServer;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.util.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.channel.ChannelSession;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SftpClient3 and SftpClient4 list, stat and read a file over the project's SSH client. */
class SftpClientTest {

    static SshTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new SshTestServer();
        Files.createDirectory(server.root.resolve("dir"));
        // getBytes uses the platform charset; in UTF-8 or any ASCII-compatible charset these ten
        // characters are ten bytes, which the file-size check relies on.
        Files.write(server.root.resolve("dir/a.txt"), "hello sftp".getBytes());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static SocketAdapter channel() throws Exception {
        ConnectionClient c = new SshConfiguration().createConnectionClient(new Config("127.0.0.1", server.port(), 10000), new User("u", "p"));
        // The anonymous request overrides nothing, so the subsystem is opened with the base
        // class's defaults.
        return c.openSubsystem("sftp", new AbstractChannelRequest() {
        });
    }

    void listStatRead(SftpClient client) throws Exception {
        RemoteFile[] files = client.getFile("/dir").listFiles();
        assertEquals(1, files.length);
        assertEquals("a.txt", files[0].getFilename());
        assertFalse(files[0].isDirectory());
        assertTrue(client.getFile("/dir").isDirectory());
        assertEquals(10, client.getFile("/dir/a.txt").getFilesize());
        RemoteRandomAccessFile in = files[0].getRandomAccessFile(AccessMode.READ, RandomAccessOptions.EXISTING);
        byte[] buf = new byte[64];
        // A single read call is expected to return the whole ten-byte file, so n is its length.
        int n = in.read(buf, 0, buf.length);
        in.close();
        assertEquals("hello sftp", new String(buf, 0, n));
        client.close();
    }

    @Test
    void version3() throws Exception {
        listStatRead(new SftpClient3(channel(), new SftpConfiguration()));
    }

    @Test
    void version4() throws Exception {
        // Version 4 is built through the factory method that takes the client class; version 3 is
        // built directly by its constructor.
        listStatRead(SftpClient.create(SftpClient4.class, channel(), new SftpConfiguration()));
    }

    @Test
    void aSubsystemRequestTheServerAnswersByClosingFails() throws Exception {
        // The server is shared by all tests of the class, so its factories are saved here and
        // restored in the finally block. Without that, any test run after this one would get the
        // closing channel.
        List<? extends ChannelFactory> sessions = server.sshd.getChannelFactories();
        server.sshd.setChannelFactories(List.of(new ChannelFactory() {
            public String getName() {
                return "session";
            }

            public ChannelSession createChannel(org.apache.sshd.common.session.Session session) {
                return new ChannelSession() {
                    @Override
                    protected RequestHandler.Result handleSubsystem(String request, Buffer buffer, boolean wantReply) throws IOException {
                        // The channel is closed without answering the request; returning Replied
                        // tells sshd the request was handled, so sshd sends no reply of its own.
                        close(false);
                        return RequestHandler.Result.Replied;
                    }
                };
            }
        }));
        try {
            // The timeout ends the test after five seconds if the client waits for an answer that
            // never comes.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class, SftpClientTest::channel));
        } finally {
            server.sshd.setChannelFactories(sessions);
        }
    }
}
