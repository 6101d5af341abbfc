/*
 * Passes false to ChangeSurrogate's one-argument constructor, where MarkCapaElementAsComplete
 * passes true.
 */
package ru.od.bpmn.task;

public class MarkCapaElementAsRejected extends ChangeSurrogate {
    public MarkCapaElementAsRejected() {
        super(false);
    }
}
