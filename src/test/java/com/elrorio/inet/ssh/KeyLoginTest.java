package com.elrorio.inet.ssh;

import com.elrorio.filetransfer.SftpTransfer;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.util.SshParameters;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 2: public-key login with a key file in OpenSSH format, and in PuTTY format. */
class KeyLoginTest {

    static SshTestServer server;
    static KeyPair pair;

    @BeforeAll
    static void start() throws Exception {
        server = new SshTestServer();
        pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        server.userKey = pair.getPublic();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    void login(Path keyFile) throws Exception {
        SftpTransfer t = new SftpTransfer(new SshParameters("127.0.0.1", server.port(), "u", "", keyFile.toFile(), ""));
        t.connect();
        assertTrue(t.isConnected());
        t.disconnect();
    }

    @Test
    void openSshRsaKey(@TempDir Path dir) throws Exception {
        byte[] pkcs8 = pair.getPrivate().getEncoded();
        byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);
        String pem = "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pkcs1)
                + "\n-----END RSA PRIVATE KEY-----\n";
        login(Files.writeString(dir.resolve("id_rsa"), pem));
    }

    @Test
    void puttyRsaKey(@TempDir Path dir) throws Exception {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
        ByteArrayOutputStream pub = new ByteArrayOutputStream(), priv = new ByteArrayOutputStream();
        SshString.writeValue("ssh-rsa".getBytes(), pub);
        SshMpint.writeBigIntegerTo(k.getPublicExponent(), pub);
        SshMpint.writeBigIntegerTo(k.getModulus(), pub);
        for (BigInteger v : new BigInteger[]{k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getCrtCoefficient()}) {
            SshMpint.writeBigIntegerTo(v, priv);
        }
        String ppk = "PuTTY-User-Key-File-2: ssh-rsa\nEncryption: none\nComment: test\nPublic-Lines: 1\n"
                + Base64.getEncoder().encodeToString(pub.toByteArray()) + "\nPrivate-Lines: 1\n"
                + Base64.getEncoder().encodeToString(priv.toByteArray()) + "\nPrivate-MAC: 00\n";
        login(Files.writeString(dir.resolve("key.ppk"), ppk));
    }
}
