/*
 * Watchdog for one TransferWorker. While the worker is alive, it waits about connectTimeout
 * milliseconds in pollInterval steps, makes sure the worker's transfer is connected, then fires a
 * reconnected event for the worker's index. Failed connect attempts are counted, and once the
 * count reaches the worker's maxRetries the failure is reported to the thread group. The group
 * then interrupts every watchdog, so the next checkInterrupted call throws.
 */
package com.elrorio.transfer.worker;

import com.elrorio.connection.Flags;
import com.elrorio.connection.events.ReconnectedEvent;

public class ReconnectThread extends StoppableThread {

    TransferWorker worker = null;

    public static int connectTimeout = 60000;

    /**
     * Computed once per instance from the static values: with the defaults, 60000 / 100 gives 600
     * sleeps of 100 ms, about one minute between checks.
     */
    private int retryDelay = connectTimeout / pollInterval;

    public ReconnectThread(TransferWorker worker) {
        super(worker.getThreadGroup(), "".intern() + worker.index);
        this.worker = worker;
    }

    @Override
    public void run() {
        while ((worker != null) && worker.isAlive()) {
            try {
                checkInterrupted();
                for (int i = 0; i < retryDelay; i++) {
                    sleep(pollInterval);
                    checkInterrupted();
                }

                int attempt = 1;
                boolean connected = false;
                while (!connected)
                    try {
                        connected = worker.transfer.isConnected();
                        if (!connected)
                            worker.transfer.connect();
                    } catch (Exception ex) {
                        if (attempt >= worker.maxRetries) {
                            Flags upstream = new Flags("".intern() + attempt);
                            getThreadGroup().uncaughtException(this, upstream);
                            checkInterrupted();
                        } else
                            attempt++;
                    }
                worker.eventSink.fireReconnected(new ReconnectedEvent(worker.index));
            } catch (Exception bex) {
                // keep watching while the worker is alive
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
    }
}
