package com.elrorio.ftpapplet;

/** The options of the transfers the tasks open (TransferFactory.createTransfer): the secure data mode of the accelerated protocol, and compression. */
public class AppContext {

    public static boolean secureMode;
    public static boolean compressMode;
}
