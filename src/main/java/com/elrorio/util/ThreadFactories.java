package com.elrorio.util;

import java.util.concurrent.ThreadFactory;

/** Thread factories. */
public final class ThreadFactories {

    private ThreadFactories() {
    }

    /** Makes threads with the given name. */
    public static ThreadFactory named(String name) {
        return runnable -> new Thread(runnable, name);
    }
}
