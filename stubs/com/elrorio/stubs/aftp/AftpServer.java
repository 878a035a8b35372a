/*
 * Stand-in server for the accelerated transfer protocol. No server for this protocol can be had,
 * so this small one serves a folder with the client's own protocol classes, codec and UDP data
 * channel: a TCP control listener on 127.0.0.1 that agrees a protocol version from a range (a
 * range of 2..2 lets the client's fallback from version 3 to 2 be tried), login, optional TLS,
 * the client's requests, and the data channel on the same port number over UDP.
 *
 * Start: java -cp target/classes com.elrorio.stubs.aftp.AftpServer FOLDER PORT USER PASSWORD [MIN MAX]
 */
package com.elrorio.stubs.aftp;

import com.elrorio.checksum.ChecksumCalculator;
import com.elrorio.inet.client.TransferSession;
import com.elrorio.inet.client.protocol.PlainCipher;
import com.elrorio.inet.client.protocol.data.DataChannel;
import com.elrorio.inet.client.protocol.data.DefaultFlowControlFactory;
import com.elrorio.inet.client.protocol.data.FlowControlFactory;
import com.elrorio.inet.client.protocol.message.*;
import com.elrorio.inet.client.protocol.messages.ErrorCode;
import com.elrorio.inet.client.protocol.messages.FileAttributes;
import com.elrorio.inet.fetch.Clock;
import com.elrorio.inet.fetch.Session;
import com.elrorio.io.crypto.KeyedStreamCipher;
import com.elrorio.io.crypto.RandomAccessFileOutputStream;
import com.elrorio.io.crypto.StreamCipher;
import com.elrorio.util.FileUtils;
import com.elrorio.util.IoUtils;
import com.elrorio.util.TimeSpan;
import com.elrorio.util.io.DefaultStreamFilter;
import com.elrorio.util.io.RandomAccessFileInputStream;
import com.elrorio.util.net.tls.TlsConnectionProtector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

public class AftpServer implements Closeable {

    private static final long DATA_TIMEOUT = 30000L;

    private final File root;
    private final String user;
    private final String password;
    private final int minVersion;
    private final int maxVersion;
    private final SSLContext tls;
    private final AtomicInteger taskIds = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();
    private final FlowControlFactory flowControl = new DefaultFlowControlFactory();
    private final DefaultStreamFilter compression = new DefaultStreamFilter();

    private ServerSocket listener;
    private DataChannel channel;

    /**
     * @param tls the server's TLS context, null for plain connections
     */
    public AftpServer(File root, String user, String password, int minVersion, int maxVersion, SSLContext tls) {
        this.root = root;
        this.user = user;
        this.password = password;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.tls = tls;
    }

    public static void main(String[] args) throws Exception {
        AftpServer server = new AftpServer(new File(args[0]), args[2], args[3],
                args.length > 5 ? Integer.parseInt(args[4]) : 2, args.length > 5 ? Integer.parseInt(args[5]) : 3, null);
        server.start(Integer.parseInt(args[1]));
        Thread.currentThread().join();
    }

    /**
     * Listens on 127.0.0.1 at the port (0 for a free one), TCP and UDP.
     *
     * @return the port.
     */
    public int start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int attempt = 0; ; attempt++) {
            listener = new ServerSocket(port, 50, loopback);
            channel = new DataChannel(DATA_TIMEOUT);
            try {
                channel.bind(new InetSocketAddress(loopback, listener.getLocalPort()));
                break;
            } catch (IOException e) {
                close();
                if (port != 0 || attempt > 10) {
                    throw e;
                }
            }
        }
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    public void close() {
        IoUtils.closeQuietly(listener);
        if (channel != null) {
            channel.close();
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket socket = tls == null ? plain
                : new TlsConnectionProtector(tls, null, null, false, false, false, true, null).protect(plain)) {
            new Connection(socket).run();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A transfer task: its data-channel session and state. */
    private static final class Task {
        final Session session;
        volatile TaskStatus status = TaskStatus.IN_PROGRESS;

        Task(Session session) {
            this.session = session;
        }
    }

    /** One control connection. */
    private final class Connection {

        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;
        private int version;
        private boolean loggedIn;
        private StreamCipher cipher = PlainCipher.INSTANCE;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.input = new BufferedInputStream(socket.getInputStream());
            this.output = new BufferedOutputStream(socket.getOutputStream());
        }

        void run() throws IOException {
            version = new DataInputStream(input).readInt();
            DataOutputStream out = new DataOutputStream(output);
            out.writeInt(minVersion);
            out.writeInt(maxVersion);
            out.flush();
            if (version < minVersion || version > maxVersion) {
                return;
            }
            while (true) {
                Message request = TransferSession.optionsFactory.load(input);
                if (request instanceof LogoutRequest) {
                    return;
                }
                Message answer;
                try {
                    answer = answer(request);
                } catch (IOException | RuntimeException e) {
                    answer = new ErrorResponse(ErrorCode.FAILED, String.valueOf(e.getMessage()));
                }
                reply(answer);
            }
        }

        private void reply(Message message) throws IOException {
            synchronized (output) {
                message.writeTo(output);
            }
        }

        private Message answer(Message request) throws IOException {
            if (request instanceof LoginRequest) {
                LoginRequest login = (LoginRequest) request;
                loggedIn = user.equals(login.username) && password.equals(login.password);
                return loggedIn ? new OkResponse() : new ErrorResponse(ErrorCode.CONNECTION_REJECTED, "");
            }
            if (!loggedIn) {
                return new ErrorResponse(ErrorCode.CONNECTION_REJECTED, "");
            }
            if (request instanceof KeyRequest) {
                KeyRequest key = (KeyRequest) request;
                cipher = new KeyedStreamCipher(key.algorithm, key.key);
                return new OkResponse();
            }
            if (request instanceof NoopRequest) {
                return new OkResponse();
            }
            if (request instanceof StatusRequest) {
                return status(((StatusRequest) request).taskId);
            }
            if (request instanceof AbortRequest) {
                Task task = tasks.get(((AbortRequest) request).taskId);
                if (task != null) {
                    task.session.cancel();
                }
                return new OkResponse();
            }
            if (request instanceof GetSettingRequest) {
                GetSettingRequest unique = (GetSettingRequest) request;
                String name = unique.name;
                for (int i = 1; file(join(unique.folder, name)).exists(); i++) {
                    name = unique.name + '.' + i;
                }
                return new SettingResponse(join(unique.folder, name));
            }
            if (request instanceof DeleteRequest) {
                File folder = file(((DeleteRequest) request).path);
                return folder.mkdirs() || folder.isDirectory() ? new OkResponse() : failed();
            }
            if (request instanceof UploadRequest) {
                return upload((UploadRequest) request);
            }
            if (request instanceof DownloadRequest) {
                return download((DownloadRequest) request);
            }
            String path = request instanceof FileInfoRequest ? ((FileInfoRequest) request).path
                    : request instanceof ReadFileRequest ? ((ReadFileRequest) request).path
                    : request instanceof SetModifiedTimeRequest ? ((SetModifiedTimeRequest) request).path
                    : request instanceof SetOptionRequest ? ((SetOptionRequest) request).path
                    : request instanceof RenameRequest ? ((RenameRequest) request).from
                    : ((ListRequest) request).path;
            File file = file(path);
            if (!file.exists()) {
                return new ErrorResponse(ErrorCode.NO_SUCH_FILE, path);
            }
            if (request instanceof FileInfoRequest) {
                return new FileInfoResponse(attributes(file));
            }
            if (request instanceof ReadFileRequest) {
                return new FileContentResponse(ChecksumCalculator.calculate(new FileInputStream(file)));
            }
            if (request instanceof SetModifiedTimeRequest) {
                return file.setLastModified(((SetModifiedTimeRequest) request).time) ? new OkResponse() : failed();
            }
            if (request instanceof SetOptionRequest) {
                return FileUtils.deleteRecursively(file, ((SetOptionRequest) request).recursive) ? new OkResponse() : failed();
            }
            if (request instanceof RenameRequest) {
                return file.renameTo(file(((RenameRequest) request).to)) ? new OkResponse() : failed();
            }
            List<FileAttributes> entries = new ArrayList<FileAttributes>();
            File[] children = file.listFiles();
            for (File child : children != null ? children : new File[0]) {
                entries.add(attributes(child));
            }
            return new ListResponse(entries);
        }

        private Message download(DownloadRequest request) throws IOException {
            File file = file(request.path);
            if (!file.isFile()) {
                return new ErrorResponse(ErrorCode.NO_SUCH_FILE, request.path);
            }
            InputStream data = new RandomAccessFileInputStream(file, request.offset);
            data = cipher.encrypt(request.compress ? compression.apply(data) : data);
            TimeSpan rate = TimeSpan.fromBaseUnits(request.rate);
            Clock clock = request.congestionControl ? flowControl.createCompressed(rate) : flowControl.create(rate);
            int id = taskIds.incrementAndGet();
            return start(channel.send(id, data, client(), clock), new DownloadResponse(id));
        }

        private Message upload(UploadRequest request) throws IOException {
            OutputStream data = new RandomAccessFileOutputStream(file(request.path), request.offset);
            data = cipher.decrypt(request.compress ? compression.apply(data) : data);
            int id = taskIds.incrementAndGet();
            return start(channel.receive(id, data, client()), new UploadResponse(id));
        }

        /** Runs the task; in version 2 the client is told by a status message when it ends. */
        private Message start(Session session, Message answer) {
            Task task = new Task(session);
            tasks.put(session.getId(), task);
            Thread thread = new Thread(() -> {
                try {
                    session.execute((s, bytes) -> { });
                    task.status = TaskStatus.COMPLETED;
                } catch (IOException e) {
                    task.status = TaskStatus.FAILED;
                }
                if (version < 3) {
                    try {
                        reply(new StatusResponse(task.status));
                    } catch (IOException e) {
                        // the client went away
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
            return answer;
        }

        private Message status(int taskId) throws IOException {
            Task task = tasks.get(taskId);
            if (task == null) {
                return new ErrorResponse(ErrorCode.FAILED, "");
            }
            for (int i = 0; i < 100 && task.status == TaskStatus.IN_PROGRESS; i++) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return new StatusResponse(task.status);
        }

        private InetSocketAddress client() {
            return (InetSocketAddress) socket.getRemoteSocketAddress();
        }
    }

    private File file(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.getCanonicalFile().toPath())) {
            throw new IOException(path);
        }
        return file;
    }

    private static String join(String folder, String name) {
        return folder.isEmpty() ? name : folder + '/' + name;
    }

    private static FileAttributes attributes(File file) {
        return new FileAttributes(file.getName(), file.length(), file.lastModified(), file.canRead(), file.canWrite(),
                file.isDirectory());
    }

    private static ErrorResponse failed() {
        return new ErrorResponse(ErrorCode.FAILED, "");
    }
}
