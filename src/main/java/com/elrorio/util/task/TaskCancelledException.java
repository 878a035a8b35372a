package com.elrorio.util.task;

/** Thrown to a waiter when the task it waits for was cancelled. */
public class TaskCancelledException extends Exception {
}
