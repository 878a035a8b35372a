/*
 * Thread base class with a cooperative stop flag: interrupt sets stopRequested, and subclasses
 * call checkInterrupted at safe points, which throws Flags once a stop has been requested.
 */
package com.elrorio.transfer.worker;

import com.elrorio.connection.Flags;

public class StoppableThread extends Thread {

    protected boolean stopRequested = false;

    private static final String interruptMessage = "".intern();

    public static int pollInterval = 100;

    public static int guardCount;

    public StoppableThread(ThreadGroup parent, String name) {
        super(parent, name);
    }

    protected void checkInterrupted() throws Flags {
        if (stopRequested)
            throw new Flags(interruptMessage);
    }

    @Override
    public void interrupt() {
        stopRequested = true;
        super.interrupt();
    }

}
