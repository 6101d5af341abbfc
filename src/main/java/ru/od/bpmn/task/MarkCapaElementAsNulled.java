/*
 * Passes true twice to ChangeSurrogate's two-argument constructor, which decides what the flags
 * do.
 */
package ru.od.bpmn.task;

public class MarkCapaElementAsNulled extends ChangeSurrogate {
    public MarkCapaElementAsNulled() {
        super(true, true);
    }
}
