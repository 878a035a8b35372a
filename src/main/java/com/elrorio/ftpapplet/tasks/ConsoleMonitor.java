package com.elrorio.ftpapplet.tasks;

import com.elrorio.ftpapplet.MessageBundle;
import com.elrorio.ftpapplet.console.TransferEventHandler;
import com.elrorio.ftpapplet.console.TransferManager;

import java.util.Vector;

/** Shows a task's transfers in the console and keeps the task's running workers. */
public class ConsoleMonitor extends TransferEventHandler {

    private final Vector<Runnable> workers = new Vector<>();

    public ConsoleMonitor(MessageBundle messages, TransferManager manager) {
        super(messages, manager);
    }

    public void register(Runnable worker) {
        workers.add(worker);
    }

    public void unregister(Runnable worker) {
        workers.remove(worker);
    }
}
