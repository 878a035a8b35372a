/*
 * Does the same work as SourceActionThread, but on the target session. The prefix built in the
 * static block plus path is sent to target, and the thread waits for its reply. Any exception goes
 * to the DirectorySync listener along with both sessions and the path, so the listener can tell
 * which pair failed.
 */
package com.elrorio.inet.sync;

public class TargetActionThread extends Thread {

    private DirectorySync listener = null;
    private RemoteSession session = null;
    private RemoteSession target = null;
    private String path = null;

    public TargetActionThread(DirectorySync listener, RemoteSession session,
                              RemoteSession target, String path) {
        this.listener = listener;
        this.session = session;
        this.target = target;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            target.issueCommand(strings + path);
            target.awaitReply();
        } catch (Exception ex) {
            listener.notifyError(session, target, path, ex);
        }
    }

    private static final String strings;

    static {
        int[] keys = {126, 104, 63, 68, 46};
        char[] buf1 = "".toCharArray();
        int len = buf1.length;
        char[] ptr = buf1;
        for (int i = 0; len > i; i++) {
            ptr[i] = (char) (ptr[i] ^ keys[i % 5]);
        }
        strings = new String(buf1).intern();

    }
}
