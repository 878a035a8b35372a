/*
 * Starts an in-process Apache FtpServer on the loopback address with three TLS listeners that
 * share one user, u with password p, and one home directory. The constructor first has keytool
 * make a server key store, a client key pair, and a trust store holding only the client's exported
 * certificate. It then builds all three listeners from one ListenerFactory, changing its settings
 * between createListener calls. The ports are read only after start, because every listener asks
 * for port 0. Callers must call stop when they are done.
 */
package com.elrorio.filetransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on 127.0.0.1 (user u/p): explicit-TLS, implicit-TLS and client-certificate listeners, key stores
 * made by keytool (password "secret").
 */
public final class FtpsServer {
    /**
     * Home directory of user u; tests write files here directly and read uploads back from it.
     */
    public final File home;
    /**
     * Set after start from the listener, because the listener binds a port the OS picks.
     */
    public final int explicitPort;
    public final int implicitPort;
    /** Explicit TLS that needs a client certificate, the one in {@link #clientKeyStore}. */
    public final int clientCertPort;
    /**
     * PKCS12 store with password "secret" holding the "me" key pair, whose certificate is the only
     * one the client-certificate listener trusts.
     */
    public final File clientKeyStore;
    private final FtpServer server;

    public FtpsServer(File dir) throws Exception {
        home = new File(dir, "home");
        home.mkdirs();
        File keyStore = new File(dir, "server.p12");
        clientKeyStore = new File(dir, "client.p12");
        File clientCer = new File(dir, "client.cer");
        File trustStore = new File(dir, "trust.p12");
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ftp", "-dname", "CN=localhost", "-validity", "2", "-keystore", keyStore.getPath());
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "me", "-dname", "CN=me", "-validity", "2", "-keystore", clientKeyStore.getPath());
        // Exporting and then importing the certificate puts only the client's certificate in the
        // trust store.
        keytool("-exportcert", "-alias", "me", "-keystore", clientKeyStore.getPath(), "-file", clientCer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "me", "-file", clientCer.getPath(), "-keystore", trustStore.getPath());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keyStore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the OS pick a free port for each listener, so runs don't clash.
        listener.setPort(0);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        // The code relies on each createListener taking the factory's settings as they are at that
        // call, so this first listener keeps explicit TLS while the next one is made implicit.
        Listener explicit = listener.createListener();
        listener.setImplicitSsl(true);
        Listener implicit = listener.createListener();
        factory.addListener("default", explicit);
        factory.addListener("implicit", implicit);
        // The client-auth and trust store settings reach only the new SSL configuration built for
        // the third listener; the first two already hold the earlier one.
        ssl.setClientAuthentication("NEED");
        ssl.setTruststoreFile(trustStore);
        ssl.setTruststoreType("PKCS12");
        ssl.setTruststorePassword("secret");
        // Back to explicit TLS, so the client-certificate listener negotiates like the first
        // listener.
        listener.setImplicitSsl(false);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        Listener clientCert = listener.createListener();
        factory.addListener("clientcert", clientCert);
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the tests upload, rename, make and delete.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        explicitPort = explicit.getPort();
        implicitPort = implicit.getPort();
        clientCertPort = clientCert.getPort();
    }

    /**
     * Runs the keytool of the running JDK from java.home and adds the PKCS12 store type and the
     * password "secret" to every call. Output goes to the test console, and a nonzero exit fails
     * the constructor.
     */
    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", "secret"));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool");
        }
    }

    public void stop() {
        server.stop();
    }
}
