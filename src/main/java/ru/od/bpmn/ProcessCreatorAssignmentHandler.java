/*
 * Camunda task listener that, when notified, prints the task's definition key and then every
 * master user from DefaultService's master user management service to standard output; it sets no
 * assignee and changes no task state.
 */
package ru.od.bpmn;

import java.util.ResourceBundle;

import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.service.DefaultService;

public class ProcessCreatorAssignmentHandler implements TaskListener {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");// NON-NLS
    private static final Logger logger = LoggerFactory.getLogger(ProcessCreatorAssignmentHandler.class);

    @Override
    public void notify(DelegateTask delegateTask) {
        System.out.println(delegateTask.getTaskDefinitionKey());
        DefaultService
                .getMasterUserManagementService()
                .getMasterUsers()
                .forEach(masterUser -> System.out.println(masterUser));
    }
}
