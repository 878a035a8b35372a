package com.elrorio.util.lifecycle;

/** Thrown when a lifecycle step is not allowed or fails. */
public class LifecycleException extends Exception {

    public LifecycleException(String message) {
        super(message);
    }

    public LifecycleException(Throwable cause) {
        super(cause);
    }

    /** The throwable itself when it already is one, else a wrapper around it. */
    public static LifecycleException wrap(Throwable e) {
        return e instanceof LifecycleException ? (LifecycleException) e : new LifecycleException(e);
    }
}
