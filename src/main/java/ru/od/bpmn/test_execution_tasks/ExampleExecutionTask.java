/*
 * Engine delegate that prints the business key, the process instance id and then each variable's
 * name and value, one per line, to standard output.
 */
package ru.od.bpmn.test_execution_tasks;

import java.util.ResourceBundle;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleExecutionTask implements JavaDelegate {
    /**
     * getBundle runs when the class initializes, so a missing "MessagesBundle" stops the class
     * from loading at all.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(ExampleExecutionTask.class);

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        System.out.println("loaded jar");
        System.out.println(delegateExecution.getBusinessKey());
        System.out.println(delegateExecution.getProcessInstanceId());
        delegateExecution.getVariables().forEach((key, value) -> {
            System.out.println(key);
            System.out.println(value);
        });
    }
}
