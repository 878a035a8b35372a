package com.elrorio.inet.ssh;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** MINA SSHD on 127.0.0.1 with a temporary SFTP root, user "u" with password "p" or the given public key. */
public class SshTestServer implements AutoCloseable {

    public final SshServer sshd = SshServer.setUpDefaultServer();
    public final Path root;
    public final KeyPair hostKey;
    public volatile PublicKey userKey;

    public SshTestServer() throws Exception {
        root = Files.createTempDirectory("sftp");
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        hostKey = g.generateKeyPair();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Collections.singletonList(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setSignatureFactories(new ArrayList<>(Arrays.asList(BuiltinSignatures.dsa, BuiltinSignatures.rsa)));
        sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> "u".equals(user) && KeyUtils.compareKeys(key, userKey));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
    }

    public int port() {
        return sshd.getPort();
    }

    @Override
    public void close() throws Exception {
        sshd.stop(true);
    }
}
