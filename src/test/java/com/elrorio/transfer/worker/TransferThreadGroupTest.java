/*
 * Runs real transfers against in-process FTPS and SFTP test servers on the loopback address and
 * checks both what reaches disk and what the Context records. Each test builds a
 * TransferThreadGroup from connection settings, a local folder, a Vector of FileEntry tasks and a
 * direction number (0 for the uploads here, 1 for the download). It then calls startAll, followed
 * by waitForCompletion, which blocks and is where failures surface as a Flags exception. The
 * Context lists are CopyOnWriteArrayLists because worker threads add events while the test thread
 * reads them.
 */
package com.elrorio.transfer.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.connection.ConnectionSettings;
import com.elrorio.connection.Flags;
import com.elrorio.connection.TransferContext;
import com.elrorio.connection.events.ReconnectedEvent;
import com.elrorio.connection.events.TransferCompletedEvent;
import com.elrorio.connection.events.TransferProgressEvent;
import com.elrorio.files.entry.FileEntry;
import com.elrorio.filetransfer.FtpsServer;
import com.elrorio.inet.ssh.SshTestServer;
import com.elrorio.util.LicenseChecker;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parallel engine as a caller drives it: a context, FileEntry tasks, startAll and waitForCompletion. */
class TransferThreadGroupTest {
    @TempDir
    File dir;

    /** A caller's context that records what the engine reports. */
    static class Context implements TransferContext {
        final List<TransferCompletedEvent> completed = new CopyOnWriteArrayList<>();
        final List<TransferProgressEvent> progress = new CopyOnWriteArrayList<>();
        final List<ReconnectedEvent> reconnected = new CopyOnWriteArrayList<>();
        /**
         * Tests change these right after making a Context and before building the group.
         */
        int threads = 3;
        int timestampMode = 1;

        public int getThreadCount() { return threads; }
        public boolean isPassive() { return true; }
        public int getTransferMode() { return 2; }
        /**
         * The missing-file test overrides this with 1; the other tests keep 3.
         */
        public int getRetries() { return 3; }
        public String getAsciiExtensions() { return null; }
        public int getTimestampMode() { return timestampMode; }
        public void log(String message) { }
        public void fireProgress(TransferProgressEvent event) { progress.add(event); }
        public void fireTransferCompleted(TransferCompletedEvent event) { completed.add(event); }
        public void fireReconnected(ReconnectedEvent event) { reconnected.add(event); }
    }

    /** The local tree: a.txt, b.bin, sub/c.txt, sub/deep/d.txt. */
    static Vector<FileEntry> makeTree(File root) throws Exception {
        Vector<FileEntry> tasks = new Vector<>();
        // Each pair is a folder under the root, either empty or starting with a slash, and a file
        // name.
        String[][] files = {{"", "a.txt"}, {"", "b.bin"}, {"/sub", "c.txt"}, {"/sub/deep", "d.txt"}};
        for (String[] f : files) {
            File file = new File(root, f[0] + "/" + f[1]);
            file.getParentFile().mkdirs();
            // Repeating the path-dependent text 2000 times makes each file distinct and tens of
            // kilobytes long, so a swapped or truncated copy fails the byte comparison; for
            // example, a.txt-content is 13 bytes, so a.txt holds 26,000.
            Files.write(file.toPath(), (f[0] + f[1] + "-content").repeat(2000).getBytes());
            tasks.add(new FileEntry(f[1], f[0], file.length(), null, null, false));
        }
        return tasks;
    }

    static ConnectionSettings settings(int protocol, int port, String directory) {
        // The tests treat u and p as credentials the test servers accept, and the login test swaps
        // in another password to force a refusal.
        ConnectionSettings settings = new ConnectionSettings("127.0.0.1", "u", "p", directory);
        settings.setProtocol(protocol);
        settings.setPort(port);
        return settings;
    }

    @Test
    void uploadsOverFtpsThenDownloadsOverSftpKeepingTimestamps() throws Exception {
        File local = new File(dir, "local");
        Vector<FileEntry> tasks = makeTree(local);
        FtpsServer ftps = new FtpsServer(new File(dir, "ftps"));
        try {
            Context context = new Context();
            // The group gets a copy of the task Vector, so the checks below still see all four
            // entries whatever the group does to its own list.
            TransferThreadGroup group = new TransferThreadGroup(Thread.currentThread().getThreadGroup(), "up",
                    settings(ConnectionSettings.PROTOCOL_FTPS, ftps.explicitPort, "/"), local, new Vector<>(tasks), 0, context);
            group.startAll();
            group.waitForCompletion();
            // Each file must give exactly one completion event, while progress is only bounded
            // from below at one event per file.
            assertEquals(4, context.completed.size());
            assertTrue(context.progress.size() >= 4);
            for (FileEntry e : tasks) {
                assertArrayEquals(Files.readAllBytes(new File(local, e.getFullName()).toPath()),
                        Files.readAllBytes(new File(ftps.home, e.getFullName()).toPath()), e.getFullName());
            }
        } finally {
            ftps.stop();
        }

        try (SshTestServer sftp = new SshTestServer()) {
            for (FileEntry e : tasks) {
                // The leading slash of the full name is stripped, because Path.resolve of an
                // absolute path would ignore the server root.
                File remote = sftp.root.resolve(e.getFullName().substring(1)).toFile();
                remote.getParentFile().mkdirs();
                Files.copy(new File(local, e.getFullName()).toPath(), remote.toPath());
                // Every remote file gets one fixed modification time, so the download can be
                // checked for carrying it over.
                remote.setLastModified(1_500_000_000_000L);
            }
            File back = new File(dir, "back");
            Context context = new Context();
            context.threads = 2;
            // This run uses two workers for four files and timestamp mode 0, under which the
            // assertion below expects each downloaded file to keep the remote time.
            context.timestampMode = 0;
            TransferThreadGroup group = new TransferThreadGroup(Thread.currentThread().getThreadGroup(), "down",
                    settings(ConnectionSettings.PROTOCOL_SFTP, sftp.port(), "/"), back, new Vector<>(tasks), 1, context);
            group.startAll();
            group.waitForCompletion();
            assertEquals(4, context.completed.size());
            for (FileEntry e : tasks) {
                File got = new File(back, e.getFullName());
                assertArrayEquals(Files.readAllBytes(new File(local, e.getFullName()).toPath()), Files.readAllBytes(got.toPath()));
                assertEquals(1_500_000_000_000L, got.lastModified());
            }
        }
    }

    @Test
    void aFolderNamedAsTheStartOfAnEarlierOneIsMade() throws Exception {
        File local = new File(dir, "local");
        Vector<FileEntry> tasks = new Vector<>();
        for (String folder : new String[] {"/sub", "/sub2"}) { // taken last first
            File file = new File(local, folder + "/x.txt");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), folder.getBytes());
            tasks.add(new FileEntry("x.txt", folder, file.length(), null, null, false));
        }
        FtpsServer ftps = new FtpsServer(new File(dir, "ftps"));
        try {
            Context context = new Context();
            // With one worker the order is fixed: /sub2 is made first, and the engine must still
            // create /sub even though /sub2 starts with that name.
            context.threads = 1;
            TransferThreadGroup group = new TransferThreadGroup(Thread.currentThread().getThreadGroup(), "prefix",
                    settings(ConnectionSettings.PROTOCOL_FTPS, ftps.explicitPort, "/"), local, tasks, 0, context);
            group.startAll();
            group.waitForCompletion();
            // Each file holds its folder name, so this also shows that the /sub copy did not land
            // in /sub2.
            assertEquals("/sub", Files.readString(new File(ftps.home, "sub/x.txt").toPath()));
        } finally {
            ftps.stop();
        }
    }

    @Test
    void aDroppedConnectionIsMadeAgainAndTheFileFinished() throws Exception {
        File local = new File(dir, "local");
        Vector<FileEntry> tasks = makeTree(local);
        try (SshTestServer sftp = new SshTestServer()) {
            // A short connect timeout keeps reconnection quick; the static field is put back to
            // 60000 in finally so later tests are unaffected.
            ReconnectThread.connectTimeout = 300;
            Context context = new Context() {
                @Override
                public void fireProgress(TransferProgressEvent event) {
                    // The check runs before the event is stored, so the server sessions are closed
                    // only on the first progress event, and the connection drops once,
                    // mid-transfer.
                    if (progress.isEmpty()) {
                        sftp.sshd.getActiveSessions().forEach(session -> session.close(true));
                    }
                    super.fireProgress(event);
                }
            };
            // One worker means one session, so the single drop hits the transfer under way.
            context.threads = 1;
            TransferThreadGroup group = new TransferThreadGroup(Thread.currentThread().getThreadGroup(), "drop",
                    settings(ConnectionSettings.PROTOCOL_SFTP, sftp.port(), "/"), local, new Vector<>(tasks), 0, context);
            group.startAll();
            group.waitForCompletion();
            assertEquals(4, context.completed.size());
            // At least one ReconnectedEvent shows that the session was rebuilt, and the byte
            // checks show the files were still finished.
            assertTrue(!context.reconnected.isEmpty());
            for (FileEntry e : tasks) {
                assertArrayEquals(Files.readAllBytes(new File(local, e.getFullName()).toPath()),
                        Files.readAllBytes(sftp.root.resolve(e.getFullName().substring(1))), e.getFullName());
            }
        } finally {
            ReconnectThread.connectTimeout = 60000;
        }
    }

    @Test
    void aMissingFileAndAWrongPasswordReachTheCaller() throws Exception {
        File local = new File(dir, "local");
        try (SshTestServer sftp = new SshTestServer()) {
            // Only the missing-file group gets a retry count of 1; the login group keeps the
            // default of 3.
            Context once = new Context() {
                public int getRetries() { return 1; }
            };
            // The task names a file that the local folder lacks, and the folder itself is never
            // created.
            Vector<FileEntry> missing = new Vector<>(List.of(new FileEntry("none.txt", "", 1, null, null, false)));
            TransferThreadGroup noFile = new TransferThreadGroup(Thread.currentThread().getThreadGroup(), "missing",
                    settings(ConnectionSettings.PROTOCOL_SFTP, sftp.port(), "/"), new File(dir, "550"), missing, 0, once); // a path with 550 is no FTP reply
            ConnectionSettings wrong = new ConnectionSettings("127.0.0.1", "u", "wrong", "/");
            wrong.setProtocol(ConnectionSettings.PROTOCOL_SFTP);
            wrong.setPort(sftp.port());
            TransferThreadGroup badLogin = new TransferThreadGroup(Thread.currentThread().getThreadGroup(), "login",
                    wrong, local, makeTree(local), 0, new Context());
            // Both groups run at the same time against the same server.
            noFile.startAll();
            badLogin.startAll();
            // waitForCompletion blocks, so the login group is awaited on another thread; join
            // rethrows any assertion failure from that thread, wrapped in a CompletionException.
            CompletableFuture<Void> login = CompletableFuture.runAsync(() -> assertThrows(Flags.class, badLogin::waitForCompletion));
            assertThrows(Flags.class, noFile::waitForCompletion);
            login.join();
        }
    }

    @Test
    void abortStopsTheFileInFlightAndTheWorkers() throws Exception {
        File local = new File(dir, "local");
        local.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(local, "big.bin"), "rw")) {
            // A 64 MiB file (1 << 26 bytes) is large enough that the transfer is still running
            // when abort is called.
            big.setLength(1 << 26);
        }
        Vector<FileEntry> tasks = new Vector<>(List.of(new FileEntry("big.bin", "", 1 << 26, null, null, false)));
        try (SshTestServer sftp = new SshTestServer()) {
            Context context = new Context();
            TransferThreadGroup group = new TransferThreadGroup(Thread.currentThread().getThreadGroup(), "abort",
                    settings(ConnectionSettings.PROTOCOL_SFTP, sftp.port(), "/"), local, tasks, 0, context);
            group.startAll();
            // The test waits up to about 10 seconds (1000 × 10 ms) for the first progress event,
            // so that abort hits a file in flight.
            for (int i = 0; i < 1000 && context.progress.isEmpty(); i++)
                Thread.sleep(10);
            group.abort();
            // An aborted group reports through waitForCompletion with Flags, the same way as other
            // failures.
            assertThrows(Flags.class, group::waitForCompletion);
            File remote = sftp.root.resolve("big.bin").toFile();
            // The remote size is sampled, then sampled again after 500 ms; equal sizes show that
            // no more data arrives after the abort.
            long size = remote.length();
            Thread.sleep(500);
            assertEquals(size, remote.length());
            // Each element is cast to Thread and must have ended within one second.
            for (Object worker : group.workers) {
                ((Thread) worker).join(1000);
                assertFalse(((Thread) worker).isAlive());
            }
        }
    }

    @Test
    void plainFtpEndsAtTheLicenceRefusal() {
        // Plain FTP is refused at connect with the LicenseChecker's message, so this test needs no
        // server.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> settings(ConnectionSettings.PROTOCOL_FTP, 21, "/").createTransfer().connect());
        assertEquals(new LicenseChecker().getMessage(), e.getMessage());
    }
}
