package com.elrorio.util.events.listener;

/** Is told of events. */
public interface EventListener {

    void handleEvent(Event event);
}
