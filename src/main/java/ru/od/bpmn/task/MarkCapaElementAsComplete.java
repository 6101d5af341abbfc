/*
 * Passes true to ChangeSurrogate's one-argument constructor, which decides what the flag does.
 */
package ru.od.bpmn.task;

public class MarkCapaElementAsComplete extends ChangeSurrogate {
    public MarkCapaElementAsComplete() {
        super(true);
    }
}
