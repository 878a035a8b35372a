package com.elrorio.util.lifecycle;

/** A component that is opened with a value, can be reset, and is closed once. */
public interface LifecycleComponent<T> {

    boolean isReady();

    void open(T value) throws LifecycleException;

    void reset();

    void close();
}
