/*
 * Three constants for a process's state: not yet started, running or stopped.
 */
package ru.selreria.odgassist.model.process;

public enum ProcessState {
    NOT_STARTED,
    RUN,
    STOP
}
