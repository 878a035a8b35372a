package com.elrorio.ftpapplet;

/** Runs the action that a ConfirmDialog confirmed. */
public class ConfirmActionThread extends Thread {

    private final AppContext2 context;

    public ConfirmActionThread(AppContext2 context) {
        this.context = context;
    }

    public void run() {
        context.runConfirmedAction();
    }
}
