/*
 * Background thread that copies queued log lines into a text area in batches. run sets the running
 * flag, drains the queue and clears the flag. While draining, lines starting with either of two
 * prefixes may be swapped for fixed replacement strings. Lines collect in a buffer that is
 * appended to the area every five lines, with any remainder flushed at the end. A nonzero
 * AppContext2.flowState ends the loop after the current line and forces each buffered line out at
 * once.
 */
package com.elrorio.ftpapplet;

import java.util.Queue;

import javax.swing.JTextArea;

public class LogFlusher extends Thread
{
    private static final String prefixOne;
    private static final String prefixTwo;
    private static final String replacementOne;
    private static final String replacementTwo;
    private static final String newline = "\n";

    private static final int batchSize = 5;

    private final Queue<String> queue;
    private final JTextArea outputArea;

    /**
     * Holds each line plus a newline until flushed; touched only by the private methods called
     * from run.
     */
    private final StringBuilder buffer;
    private volatile boolean running;
    /**
     * Lines in the buffer since the last flush; reset to 0 at start and on every flush.
     */
    private int pendingLines;
    final AppContext2 owner;

    public LogFlusher(AppContext2 context2, Queue inQueue, JTextArea outputArea)
    {
        this.owner = context2;
        this.queue = inQueue;
        this.outputArea = outputArea;
        this.buffer = new StringBuilder();
    }

    @Override
    public void run()
    {
        // The flag is set before draining and cleared only after the final flush, so isRunning
        // stays true while text is still being appended.
        markStarted();
        drainQueue();
        markStopped();
    }

    public boolean isRunning()
    {
        return running;
    }

    private void markStarted()
    {
        running = true;
        pendingLines = 0;
    }

    private void drainQueue()
    {
        while (!queue.isEmpty()) {
            String s = queue.remove();
            bufferLine(transformLine(s));

            if (AppContext2.flowState != 0) break;
        }
        if (pendingLines > 0)
            flushBuffer();
    }

    private void markStopped()
    {
        running = false;
    }

    /**
     * With flowState 0, lines starting with prefixOne become replacementOne and lines starting
     * with prefixTwo become replacementTwo; with any other flowState, only prefixOne is checked
     * and a match yields replacementTwo.
     */
    private String transformLine(String line)
    {
        boolean matches = line.startsWith(prefixOne);
        if (AppContext2.flowState == 0)
        {
            if (matches)
                return replacementOne;
            matches = line.startsWith(prefixTwo);
        }
        if (matches)
            return replacementTwo;
        return line;
    }

    private void bufferLine(String line)
    {
        buffer.append(line).append(newline);
        pendingLines++;

        // Flushes every fifth line, or after every line once flowState is nonzero.
        if (pendingLines == batchSize || AppContext2.flowState != 0)
        {
            flushBuffer();
        }
    }

    private void flushBuffer()
    {
        String batchContent = buffer.toString();
        outputArea.append(batchContent);
        pendingLines = 0;
        buffer.setLength(0);
    }

    /**
     * All four strings are decoded with the per-character XOR over five values cycled by index
     * modulo 5, replacements first, then prefixes.
     */
    static
    {
        StringBuilder p1 = new StringBuilder("");
        for (int i = 0, len = p1.length(), mod = i % 5; i < len; i++, mod = i % 5)
            p1.setCharAt(i, (char)((p1.charAt(i)) ^ ((mod == 0) ? 100 : (mod == 1) ? 89 : (mod == 2) ? 52 : (mod == 3) ? 101 : 57)));
        replacementOne = (p1.toString()).intern();

        StringBuilder p2 = new StringBuilder("");
        for (int i = 0, len = p2.length(), mod = i % 5; i < len; i++, mod = i % 5)
            p2.setCharAt(i, (char)((p2.charAt(i)) ^ ((mod == 0) ? 100 : (mod == 1) ? 89 : (mod == 2) ? 52 : (mod == 3) ? 101 : 57)));
        replacementTwo = (p2.toString()).intern();

        StringBuilder p3 = new StringBuilder("");
        for (int i = 0, len = p3.length(), mod = i % 5; i < len; i++, mod = i % 5)
            p3.setCharAt(i, (char)((p3.charAt(i)) ^ ((mod == 0) ? 100 : (mod == 1) ? 89 : (mod == 2) ? 52 : (mod == 3) ? 101 : 57)));
        prefixOne = (p3.toString()).intern();

        StringBuilder p4 = new StringBuilder("");
        for (int i = 0, len = p4.length(), mod = i % 5; i < len; i++, mod = i % 5)
            p4.setCharAt(i, (char)((p4.charAt(i)) ^ ((mod == 0) ? 100 : (mod == 1) ? 89 : (mod == 2) ? 52 : (mod == 3) ? 101 : 57)));
        prefixTwo = (p4.toString()).intern();
    }
}
