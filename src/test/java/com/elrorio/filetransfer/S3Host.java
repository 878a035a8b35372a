/*
 * Runs s3mock in-process on loopback, with random HTTP and TLS ports and an initial bucket "files"
 * stored under the given directory. Keys is added as a Spring source so that its filter bean sees
 * the requests. The filter recomputes the AWS Signature Version 4 of a request with SECRET and
 * passes the request on only when the Authorization header ends with that signature; otherwise it
 * answers 403. For URIs containing "tampered" it also replaces the ETag response header. close
 * stops the application.
 */
package com.elrorio.filetransfer;

import com.adobe.testing.s3mock.S3MockApplication;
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
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.springframework.context.annotation.Bean;

/**
 * s3mock on 127.0.0.1 (an HTTP and a TLS port) with the bucket "files". s3mock takes any key, so a filter is
 * added to it that turns away requests whose AWS signature (V4) was not made with SECRET.
 */
public class S3Host {
    /**
     * Credentials clients must sign with; the filter checks only SECRET, never ID.
     */
    public static final String ID = "id", SECRET = "secret";
    private final S3MockApplication s3;

    public S3Host(Path dir) throws Exception {
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true"); // s3mock's own certificate
        Map<String, Object> properties = new HashMap<>();
        properties.put(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT);
        properties.put(S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT);
        properties.put("server.address", "127.0.0.1");
        // createDirectory throws if "store" already exists, so each S3Host needs a fresh
        // directory.
        properties.put(S3MockApplication.PROP_ROOT_DIRECTORY, Files.createDirectory(dir.resolve("store")).toString());
        properties.put(S3MockApplication.PROP_SILENT, true);
        properties.put(S3MockApplication.PROP_INITIAL_BUCKETS, "files");
        // Adds Keys to the Spring context, so signatureCheck becomes a servlet filter.
        properties.put("spring.main.sources", Keys.class.getName());
        s3 = S3MockApplication.start(properties);
    }

    /**
     * true gives the TLS port, false the plain HTTP one.
     */
    public int port(boolean secure) {
        return secure ? s3.getPort() : s3.getHttpPort();
    }

    public void close() {
        s3.stop();
    }

    public static class Keys {
        @Bean
        public Filter signatureCheck() {
            return (request, response, chain) -> {
                HttpServletRequest r = (HttpServletRequest) request;
                String auth = r.getHeader("Authorization");
                // A missing header, a mismatched signature, or a null signature after an exception
                // in signature() all end in 403.
                if (auth != null && auth.endsWith("Signature=" + signature(r, auth)))
                    chain.doFilter(request, r.getRequestURI().contains("tampered") ? new HttpServletResponseWrapper((HttpServletResponse) response) {
                        // an ETag that is no MD5 (the SDK checks only MD5-like ones)
                        public void setHeader(String name, String value) { super.setHeader(name, name.equalsIgnoreCase("ETag") ? "\"0-1\"" : value); }
                        // addHeader goes through setHeader, so an ETag added either way is
                        // replaced.
                        public void addHeader(String name, String value) { setHeader(name, value); }
                    } : response);
                else
                    ((HttpServletResponse) response).sendError(403);
            };
        }

        /**
         * Rebuilds the canonical request from the method, the URI, the sorted query, each signed
         * header (trimmed, with runs of spaces collapsed), the signed header list and
         * x-amz-content-sha256. The string to sign joins the algorithm, x-amz-date, the scope and
         * the hex SHA-256 of that request. The key starts as "AWS4"+SECRET and gets one HMAC per
         * scope part: "Credential=id/D/R/s3/aws4_request" gives four rounds.
         */
        static String signature(HttpServletRequest r, String auth) {
            try {
                String scope = field(auth, "Credential=");
                // Drops the access key id before the first slash, leaving only the scope.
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

        /**
         * Returns the text after name up to the next comma, or to the end:
         * "Credential=x,SignedHeaders=h" gives "x" for "Credential=".
         */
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
