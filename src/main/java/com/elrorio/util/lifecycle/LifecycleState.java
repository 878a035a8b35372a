package com.elrorio.util.lifecycle;

/** The states of a {@link Lifecycle}. */
public enum LifecycleState {
    IDLE,
    READY,
    CLOSED
}
