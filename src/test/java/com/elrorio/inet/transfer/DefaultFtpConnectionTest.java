package com.elrorio.inet.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FTP wire client against an Apache FtpServer on 127.0.0.1 (passive data connections on 127.0.0.1). */
class DefaultFtpConnectionTest
{
    @TempDir
    static Path home;
    static FtpTestServer server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        server = new FtpTestServer(home);
        port = server.port;
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private DefaultFtpConnection login(String password) throws FtpException {
        DefaultFtpConnection ftp = new DefaultFtpConnection();
        ftp.setServerHost("127.0.0.1");
        ftp.setServerPort(port);
        ftp.setPassive(true);
        ftp.connect();
        ftp.setUser("alice");
        ftp.setUserPassword(password);
        ftp.login();
        return ftp;
    }

    private static Map<String, FileInfo> byName(Vector entries) {
        Map<String, FileInfo> map = new HashMap<>();
        for (Object entry : entries) {
            map.put(((FileInfo) entry).getName(), (FileInfo) entry);
        }
        return map;
    }

    @Test
    void listsWithListAndMlsd() throws Exception {
        DefaultFtpConnection ftp = login("secret");
        ftp.makeDirectory("listed");
        ftp.storeFile(new ByteArrayInputStream(new byte[1234]), "listed/data.bin");
        ftp.makeDirectory("listed/sub");
        ftp.changeDirectory("listed");
        assertTrue(ftp.printWorkingDirectory().endsWith("listed"));

        Map<String, FileInfo> list = byName(ftp.listFiles(""));
        assertEquals(1234, list.get("data.bin").getFilesize());
        assertFalse(list.get("data.bin").isDirectory());
        assertTrue(list.get("sub").isDirectory());

        Map<String, FileInfo> mlsd = byName(ftp.listDetails(""));
        assertEquals(1234, mlsd.get("data.bin").getFilesize());
        assertFalse(mlsd.get("data.bin").isDirectory());
        assertTrue(mlsd.get("sub").isDirectory());
        assertNotNull(mlsd.get("data.bin").getDate());
        ftp.quit();
    }

    @Test
    void aListedDateWithoutAYearIsNotPutInTheFuture() throws Exception {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 2);
        String line = String.format(Locale.US, "-rw-r--r-- 1 alice users 5 %tb %td 10:00 a.txt", soon, soon);
        SimpleListingParser parser = new SimpleListingParser();
        FileInfo info = (FileInfo) parser.parseLines(new BufferedReader(new StringReader(line))).nextElement();
        assertTrue(parser.parseDate(info).before(new Date()));
    }

    @Test
    void uploadsDownloadsAndResumes() throws Exception {
        DefaultFtpConnection ftp = login("secret");
        byte[] data = "0123456789abcdefghij".getBytes();
        ftp.uploadStream(new ByteArrayInputStream(data, 0, 12), "up.txt", false, 0, -1, false);
        ftp.uploadStream(new ByteArrayInputStream(data, 12, 8), "up.txt", true, 0, -1, false);
        assertArrayEquals(data, Files.readAllBytes(home.resolve("root/up.txt")));
        assertEquals(20, ftp.getFileSize("up.txt"));
        long modified = new File(home.resolve("root/up.txt").toString()).lastModified();
        assertTrue(Math.abs(ftp.getModifiedDate("up.txt").getTime() - modified) < 2000);

        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        ftp.downloadStream(whole, "up.txt", 0);
        assertArrayEquals(data, whole.toByteArray());
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        ftp.downloadStream(rest, "up.txt", 15);
        assertEquals("fghij", rest.toString());
        ftp.quit();
    }

    @Test
    void renamesDeletesAndRemovesDirectories() throws Exception {
        DefaultFtpConnection ftp = login("secret");
        ftp.makeDirectory("dir");
        ftp.storeFile(new ByteArrayInputStream(new byte[3]), "dir/a.txt");
        ftp.renameFile("dir/a.txt", "dir/b.txt");
        assertTrue(Files.exists(home.resolve("root/dir/b.txt")));
        ftp.deleteFile("dir/b.txt");
        assertFalse(Files.exists(home.resolve("root/dir/b.txt")));
        ftp.setPermissions("dir", false);
        assertFalse(Files.exists(home.resolve("root/dir")));
        FtpException missing = assertThrows(FtpException.class, () -> ftp.deleteFile("nothing.txt"));
        assertTrue(missing.getReplyCode() >= 400);
        ftp.quit();
    }

    @Test
    void badPasswordFails() {
        FtpException e = assertThrows(FtpException.class, () -> login("wrong"));
        assertEquals(530, e.getReplyCode());
    }
}
