package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.testing.s3mock.S3MockApplication;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.services.s3.model.Region;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.context.annotation.Bean;

/**
 * The S3 session as the HTTP/HTTPS site factories build it, against s3mock on 127.0.0.1 (its HTTP port and its
 * TLS port). s3mock takes any key, so the tests add a filter to it that checks the requests' signatures.
 */
class TransferSessionTest {
    static final String ID = "id", SECRET = "secret";
    @TempDir
    static Path dir;
    static S3MockApplication s3;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true"); // s3mock's own certificate
        Map<String, Object> properties = new HashMap<>();
        properties.put(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT);
        properties.put(S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT);
        properties.put("server.address", "127.0.0.1");
        properties.put(S3MockApplication.PROP_ROOT_DIRECTORY, Files.createDirectory(dir.resolve("store")).toString());
        properties.put(S3MockApplication.PROP_SILENT, true);
        properties.put(S3MockApplication.PROP_INITIAL_BUCKETS, "files");
        properties.put("spring.main.sources", Keys.class.getName());
        s3 = S3MockApplication.start(properties);
    }

    @AfterAll
    static void stop() {
        s3.stop();
    }

    /** Built as HttpTransferFactory/HttpsTransferFactory build it; the site's host and port point at s3mock. */
    static TransferSession session(Protocol protocol, String secret) throws FileTransferException {
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setProtocol(protocol);
        TransferSession session = new TransferSession(ID, secret, configuration, false);
        session.setHostname("127.0.0.1");
        session.setPort(protocol == Protocol.HTTPS ? s3.getPort() : s3.getHttpPort());
        session.setLocalDir(dir.toFile());
        session.connect();
        return session;
    }

    static Set<String> names(FileTransfer session) throws FileTransferException {
        Set<String> names = new TreeSet<>();
        Collections.list(session.getDirListing()).forEach(f -> names.add(((RemoteFile) f).getName()));
        return names;
    }

    static Path file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.write(dir.resolve(name), bytes);
    }

    @ParameterizedTest
    @EnumSource(names = {"HTTP", "HTTPS"})
    void connectsListsBucketsAndOpensOne(Protocol protocol) throws Exception {
        TransferSession session = session(protocol, SECRET);
        session.upload(new byte[3], "/files/" + protocol + ".txt");
        assertTrue(names(session).contains("files"));
        session.setDir("files");
        assertEquals("/files/", session.getDir());
        assertTrue(names(session).contains(protocol + ".txt"));
        session.disconnect();
        assertFalse(session.isConnected());
    }

    @Test
    void makesBucketInRegion() throws Exception {
        TransferSession session = session(Protocol.HTTP, SECRET);
        session.createBucket("regional", Region.EU_Ireland);
        assertTrue(names(session).contains("regional"));
        session.makeDir("plain");
        assertTrue(names(session).contains("plain"));
    }

    @Test
    void uploadsFilesAndFolderCheckedByEtagAndDownloadsThem() throws Exception {
        TransferSession session = session(Protocol.HTTP, SECRET);
        session.setDir("/files/up");
        Path one = file("one.bin", 70000);
        Path nested = file("folder/sub/two.bin", 1234);
        file("folder/three.bin", 10);
        session.upload(one.toFile());
        session.uploadDir(dir.resolve("folder").toFile(), 0, true, null, 2);
        assertEquals(Set.of("one.bin", "folder"), names(session));
        session.setDir("folder");
        assertEquals(Set.of("sub", "three.bin"), names(session));
        assertTrue(session.sameChecksum(nested.toFile(), "sub/two.bin"));

        session.setDir("..");
        Path down = Files.createDirectory(dir.resolve("down"));
        session.setLocalDir(down.toFile());
        session.download("one.bin", down.resolve("one.bin").toString());
        assertArrayEquals(Files.readAllBytes(one), Files.readAllBytes(down.resolve("one.bin")));
        session.downloadDir("folder");
        assertArrayEquals(Files.readAllBytes(nested), Files.readAllBytes(down.resolve("folder/sub/two.bin")));
    }

    @Test
    void uploadWhoseEtagIsNotItsMd5Fails() throws Exception {
        TransferSession session = session(Protocol.HTTP, SECRET);
        session.setDir("/files");
        Path file = file("tampered.bin", 100);
        assertThrows(FileTransferException.class, () -> session.upload(file.toFile()));
    }

    @Test
    void renamesAndDeletes() throws Exception {
        TransferSession session = session(Protocol.HTTP, SECRET);
        session.setDir("/files/edit/");
        session.upload("x".getBytes(), "old.txt");
        session.upload("y".getBytes(), "dir/inner.txt");
        session.renameFile("old.txt", "new.txt");
        assertEquals(Set.of("new.txt", "dir"), names(session));
        session.deleteFile("new.txt");
        session.deleteDir("dir", true);
        assertEquals(Set.of(), names(session));
    }

    @Test
    void wrongSecretKeyFailsToConnect() {
        assertThrows(FileTransferException.class, () -> session(Protocol.HTTP, "wrong"));
    }

    /** Added to s3mock: turns away requests whose AWS signature V4 was not made with SECRET. */
    public static class Keys {
        @Bean
        public Filter signatureCheck() {
            return (request, response, chain) -> {
                HttpServletRequest r = (HttpServletRequest) request;
                String auth = r.getHeader("Authorization");
                if (auth != null && auth.endsWith("Signature=" + signature(r, auth)))
                    chain.doFilter(request, r.getRequestURI().contains("tampered") ? new HttpServletResponseWrapper((HttpServletResponse) response) {
                        // an ETag that is no MD5 (the SDK checks only MD5-like ones)
                        public void setHeader(String name, String value) { super.setHeader(name, name.equalsIgnoreCase("ETag") ? "\"0-1\"" : value); }
                        public void addHeader(String name, String value) { setHeader(name, value); }
                    } : response);
                else
                    ((HttpServletResponse) response).sendError(403);
            };
        }

        static String signature(HttpServletRequest r, String auth) {
            try {
                String scope = field(auth, "Credential=");
                scope = scope.substring(scope.indexOf('/') + 1);
                String signed = field(auth, "SignedHeaders=");
                List<String> query = new ArrayList<>();
                if (r.getQueryString() != null)
                    for (String p : r.getQueryString().split("&")) query.add(p.contains("=") ? p : p + "=");
                Collections.sort(query);
                StringBuilder canonical = new StringBuilder(r.getMethod() + "\n" + r.getRequestURI() + "\n" + String.join("&", query) + "\n");
                for (String h : signed.split(";"))
                    canonical.append(h).append(':').append(r.getHeader(h).trim().replaceAll(" +", " ")).append('\n');
                canonical.append('\n').append(signed).append('\n').append(r.getHeader("x-amz-content-sha256"));
                String toSign = "AWS4-HMAC-SHA256\n" + r.getHeader("x-amz-date") + "\n" + scope + "\n"
                        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
                byte[] key = ("AWS4" + SECRET).getBytes(StandardCharsets.UTF_8);
                for (String part : scope.split("/")) key = hmac(key, part);
                return HexFormat.of().formatHex(hmac(key, toSign));
            } catch (Exception e) {
                return null;
            }
        }

        static String field(String auth, String name) {
            String rest = auth.substring(auth.indexOf(name) + name.length());
            return rest.contains(",") ? rest.substring(0, rest.indexOf(',')) : rest;
        }

        static byte[] hmac(byte[] key, String data) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        }
    }
}
