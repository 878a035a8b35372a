package com.elrorio.connection.events;

/** A worker's connection was made again. */
public class ReconnectedEvent {
    private final int workerIndex;

    public ReconnectedEvent(int workerIndex) {
        this.workerIndex = workerIndex;
    }

    public int getWorkerIndex() {
        return workerIndex;
    }
}
