package com.elrorio.ftpapplet.console;

import com.elrorio.ftpapplet.MessageBundle;

/** Turns the events of a transfer into rows of the console's tables. */
public class TransferEventHandler {

    private final TransferManager manager;

    public TransferEventHandler(MessageBundle messages, TransferManager manager) {
        this.manager = manager;
    }
}
