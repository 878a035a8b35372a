package com.elrorio.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/** Test host: Tomcat's WebdavServlet over a folder at /dav on 127.0.0.1, over HTTP and HTTPS, with BASIC login. */
public class WebDavHost implements AutoCloseable {

    public static final String USER = "user";
    public static final String PASSWORD = "secret";

    /**
     * Public so tests can write and check files on disk without going through WebDAV.
     */
    public final Path root;
    /**
     * Kept so accepted() can hand out the server's certificate to clients.
     */
    private final KeyStore serverKeys;
    private final Tomcat tomcat = new Tomcat();
    private final Connector http = new Connector();
    private final Connector https = new Connector();

    public WebDavHost(Path dir) throws Exception {
        root = Files.createDirectories(dir.resolve("root"));
        File keys = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "dav", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-validity", "2")
                .inheritIO().start();
        // A non-zero exit stops construction before Tomcat is touched.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        serverKeys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            serverKeys.load(in, PASSWORD.toCharArray());
        }

        tomcat.setBaseDir(dir.resolve("tomcat").toString());
        for (Connector connector : new Connector[] {http, https}) {
            // Port 0 lets the OS choose a free port; url reads the bound port back after start.
            connector.setPort(0);
            connector.setProperty("address", "127.0.0.1");
            tomcat.getService().addConnector(connector);
        }
        tomcat.setConnector(http);
        https.setSecure(true);
        https.setScheme("https");
        https.setProperty("SSLEnabled", "true");
        SSLHostConfig ssl = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
        certificate.setCertificateKeystoreFile(keys.getAbsolutePath());
        certificate.setCertificateKeystorePassword(PASSWORD);
        certificate.setCertificateKeystoreType("PKCS12");
        ssl.addCertificate(certificate);
        https.addSslHostConfig(ssl);

        // The servlet serves the root folder at /dav for every path below it.
        Context context = tomcat.addContext("/dav", root.toString());
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        // "listings" lets folders be listed, and readonly=false permits the write methods that
        // uploads, renames and deletes need.
        servlet.addInitParameter("listings", "true");
        servlet.addInitParameter("readonly", "false");
        context.addServletMappingDecoded("/*", "webdav");
        // The user gets role "dav", and the constraint requires that role on every path, so every
        // request needs a BASIC login.
        tomcat.addUser(USER, PASSWORD);
        tomcat.addRole(USER, "dav");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        SecurityCollection all = new SecurityCollection();
        all.addPatternDecoded("/*");
        constraint.addCollection(all);
        context.addConstraint(constraint);
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        // A context made with addContext does not set up an authenticator from its login config,
        // so the BASIC valve is added to its pipeline here.
        context.getPipeline().addValve(new BasicAuthenticator());
        tomcat.start();
    }

    public String url(boolean secure) {
        // The port comes from the running connector, so this only makes sense after the
        // constructor has started Tomcat.
        return (secure ? "https" : "http") + "://127.0.0.1:" + (secure ? https : http).getLocalPort() + "/dav/";
    }

    /** A transfer to this host as the site manager makes it, connected, with the local folder set. */
    WebDavFileTransfer connect(boolean secure, String password, File localDir) throws Exception {
        // For HTTPS the client trusts a keystore holding only this server's certificate, passed
        // with an empty password.
        WebDavFileTransfer transfer = new WebDavFileTransfer(url(secure), USER, password);
        if (secure) {
            transfer.loadKeyStore(accepted(), "");
        }
        transfer.setLocalDir(localDir);
        transfer.connect();
        return transfer;
    }

    /** A keystore holding the server's certificate: the certificate, accepted. */
    public KeyStore accepted() throws Exception {
        KeyStore accepted = KeyStore.getInstance("PKCS12");
        // Loading with null turns the new KeyStore into an empty one, which must happen before any
        // entry is set.
        accepted.load(null, null);
        accepted.setCertificateEntry("dav", serverKeys.getCertificate("dav"));
        return accepted;
    }

    @Override
    public void close() throws Exception {
        // Tomcat is stopped and then destroyed, which releases both ports.
        tomcat.stop();
        tomcat.destroy();
    }
}
