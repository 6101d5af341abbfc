/*
 * Camunda task listener that only prints the notified task to standard output using its toString;
 * it reads nothing else and changes no task or process state.
 */
package ru.od.bpmn;

import java.util.ResourceBundle;

import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskReadyToExecuteListener implements TaskListener {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");// NON-NLS
    private static final Logger logger = LoggerFactory.getLogger(TaskReadyToExecuteListener.class);

    @Override
    public void notify(DelegateTask delegateTask) {
        System.out.println(delegateTask);
    }
}
