package com.elrorio.inet.encoding2;

/** Told by a {@link SocketConnector} when its connect attempt is over. */
class ConnectListener {
    private boolean done;

    synchronized void setDone(boolean done) {
        this.done = done;
        notifyAll();
    }

    /** Waits until done, at most timeout ms (0: no limit); true when done. */
    synchronized boolean waitDone(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!done) {
            long left = end - System.currentTimeMillis();
            if (timeout > 0 && left <= 0) {
                return false;
            }
            wait(timeout > 0 ? left : 0);
        }
        return true;
    }
}
