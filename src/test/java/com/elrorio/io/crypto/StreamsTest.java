package com.elrorio.io.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.util.IoUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

    private static byte[] data(int n) {
        byte[] b = new byte[n];
        new Random(7).nextBytes(b);
        return b;
    }

    @Test
    void queuePassesChunksBetweenThreads() throws Exception {
        ReadWriteQueue queue = new ReadWriteQueue(4);
        byte[] sent = data(100_000);
        Thread writer = new Thread(() -> {
            try {
                byte[] buf = new byte[1000];
                for (int off = 0; off < sent.length; off += buf.length) {
                    System.arraycopy(sent, off, buf, 0, buf.length);
                    queue.write(buf, 0, buf.length); // the same buffer is reused for every chunk
                }
                ReadWriteQueue.awaitQueueEmpty(queue);
                queue.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[777];
        int n;
        while ((n = queue.read(buf, 0, buf.length)) != -1) {
            got.write(buf, 0, n);
        }
        writer.join();
        assertArrayEquals(sent, got.toByteArray());
        assertThrows(IOException.class, () -> queue.write(buf, 0, 1));
    }

    @Test
    void countingStreamsCountBytes() throws Exception {
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(data(50)));
        in.read();
        in.read(new byte[20], 0, 20);
        in.skip(9);
        assertEquals(30, in.getCount());
        in.read(new byte[100], 0, 100);
        assertEquals(-1, in.read());
        assertEquals(50, in.getCount());

        CountingOutputStream out = new CountingOutputStream(new ByteArrayOutputStream());
        out.write(1);
        out.write(new byte[10], 2, 5);
        assertEquals(6, out.getCount());
    }

    @Test
    void inflatingStreamInflatesDeflatedData() throws Exception {
        byte[] plain = new byte[20_000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i % 13);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] packed = new byte[30_000];
        int packedLength = deflater.deflate(packed);

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        InflatingOutputStream out = new InflatingOutputStream(sink);
        out.write(packed, 0, 10);
        for (int i = 10; i < packedLength; i++) {
            out.write(packed[i]);
        }
        out.close();
        assertArrayEquals(plain, sink.toByteArray());
        assertThrows(IOException.class, () -> out.write(1));
    }

    @Test
    void readUntilFindsTheTerminatorAfterARepeatOfItsFirstByteAndKeepsAPartOneAtTheEnd() throws Exception {
        assertArrayEquals("a\r".getBytes(), IoUtils.readUntil(new ByteArrayInputStream("a\r".getBytes()), "\r\n".getBytes(), true));
        assertArrayEquals("a\r".getBytes(), IoUtils.readUntil(new ByteArrayInputStream("a\r\r\nb".getBytes()), "\r\n".getBytes(), false));
        StringBuffer text = new StringBuffer();
        IoUtils.readUntil(new StringReader("a\r\r\nb"), text, "\r\n", false);
        assertEquals("a\r", text.toString());
    }

    @Test
    void randomAccessOutputResumesAtOffset(@TempDir File dir) throws Exception {
        File file = new File(dir, "part");
        Files.write(file.toPath(), "0123456789".getBytes());
        RandomAccessFileOutputStream out = new RandomAccessFileOutputStream(file, 4);
        out.write("ab".getBytes(), 0, 2);
        out.close();
        assertEquals("0123ab", new String(IoUtils.readAllBytes(file)));
    }
}
