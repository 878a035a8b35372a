package com.elrorio.ftpapplet.transfer;

import com.elrorio.ftpapplet.AppContext2;

/** The window's settings that the transfer factories read when they build a transfer. */
public class TransferSettings {
    /** The window's context; it registers itself when it is made. */
    public static AppContext2 context;
    public static int counter;
}
