/*
 * Blocks the engine thread for 1,000,000,000 ms, about 11.6 days. An interrupt ends it with
 * InterruptedException.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;

public class ForeverWaitTask implements JavaDelegate {
    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        Thread.sleep(1000000000);
    }
}
