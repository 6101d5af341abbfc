/*
 * Logs at debug level each process variable as a key and value pair, the id and name of the
 * current activity, and the ids of the activities active in the process instance, which the
 * runtime service looks up by the instance id; nothing is changed.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugBpmnClass implements JavaDelegate {
    private final static Logger logger = LoggerFactory.getLogger(DebugBpmnClass.class);
    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        delegateExecution.getVariables().forEach((key,value)->logger.debug("; {} ; {} ",key,value));
        logger.debug("Current activity id: {} ", delegateExecution.getCurrentActivityId());
        logger.debug("Current activity name: {} ", delegateExecution.getCurrentActivityName());

        delegateExecution.getProcessEngineServices().getRuntimeService().getActiveActivityIds(delegateExecution.getProcessInstance()
                .getId()).forEach(activeActivity ->{
                    logger.debug("Active activities: {} ", activeActivity);
        });

    }
}
