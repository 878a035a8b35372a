package com.elrorio.inet.ssh;

import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.ftpapplet.transfer.TransferException;
import com.elrorio.ftpapplet.transfer.TransferFactory;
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Public-key login with a key file in OpenSSH format, and in PuTTY format, as the site form gives them. */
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

    /** An sftp site whose form has the key box ticked (strict), the key file (localRoot) and its passphrase (charset). */
    void login(Path keyFile, String passphrase) throws Exception {
        SiteProfile site = new SiteProfile("sftp");
        site.setProtocol("sftp");
        site.setHost("127.0.0.1");
        site.setPort(server.port());
        site.setUsername("u");
        site.setRemoteRoot("");
        site.setStrict(true);
        site.setLocalRoot(keyFile.toString());
        site.setCharset(passphrase);
        FileTransfer t = TransferFactory.createTransfer(site);
        t.connect();
        assertTrue(t.isConnected());
        t.disconnect();
    }

    static byte[] pkcs1() {
        byte[] pkcs8 = pair.getPrivate().getEncoded();
        return Arrays.copyOfRange(pkcs8, 26, pkcs8.length);
    }

    @Test
    void openSshRsaKey(@TempDir Path dir) throws Exception {
        String pem = "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pkcs1())
                + "\n-----END RSA PRIVATE KEY-----\n";
        login(Files.writeString(dir.resolve("id_rsa"), pem), "");
    }

    /** The passphrase-encrypted form: AES-128-CBC, key MD5(passphrase, first 8 bytes of the IV). */
    @Test
    void encryptedOpenSshRsaKey(@TempDir Path dir) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update("secret".getBytes());
        md5.update(iv, 0, 8);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"), new IvParameterSpec(iv));
        String pem = "-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\nDEK-Info: AES-128-CBC," + HexFormat.of().formatHex(iv)
                + "\n\n" + Base64.getMimeEncoder().encodeToString(aes.doFinal(pkcs1())) + "\n-----END RSA PRIVATE KEY-----\n";
        login(Files.writeString(dir.resolve("id_rsa"), pem), "secret");
        assertThrows(TransferException.class, () -> login(dir.resolve("id_rsa"), "wrong"));
        assertFalse(new SshParameters("127.0.0.1", "u", "secret", dir.resolve("id_rsa").toFile()).toString().contains("secret"));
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
        ByteArrayOutputStream macData = new ByteArrayOutputStream();
        for (byte[] field : new byte[][]{"ssh-rsa".getBytes(), "none".getBytes(), "test".getBytes(), pub.toByteArray(), priv.toByteArray()}) {
            SshString.writeValue(field, macData);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-1").digest("putty-private-key-file-mac-key".getBytes()), "HmacSHA1"));
        String ppk = "PuTTY-User-Key-File-2: ssh-rsa\nEncryption: none\nComment: test\nPublic-Lines: 1\n"
                + Base64.getEncoder().encodeToString(pub.toByteArray()) + "\nPrivate-Lines: 1\n"
                + Base64.getEncoder().encodeToString(priv.toByteArray()) + "\nPrivate-MAC: ";
        login(Files.writeString(dir.resolve("key.ppk"), ppk + HexFormat.of().formatHex(mac.doFinal(macData.toByteArray())) + "\n"), "");
        assertThrows(TransferException.class, () -> login(Files.writeString(dir.resolve("altered.ppk"), ppk + "00\n"), ""));
    }
}
