package com.elrorio.ftpapplet;

/** Tells the console's log how a task went: the files to move, and those left when it ended. */
public class StatusReporter {

    private static volatile AppContext2 context;
    private static volatile int total;

    public static void startTotal(int files) {
        total = files;
    }

    public static void reportFailures(int remaining) {
        if (context != null)
            context.showError(remaining + "/" + total);
    }

    public static void finish(AppContext2 ctx, boolean refreshRemote, boolean refreshLocal, int remaining) {
        context = ctx;
        ctx.log(remaining + "/" + total);
    }
}
