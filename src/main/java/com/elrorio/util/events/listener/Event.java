package com.elrorio.util.events.listener;

/** Something that happened, handed to an EventListener. */
public interface Event {
}
