/*
 * Clears the joint information stored for the process instance; the print control service does the
 * work.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.service.DefaultService;

public class ResetDocumentSelection extends OdgExternalTask {

    /**
     * This field hides the inherited bpmn_logger inside this class, so its messages are logged
     * under this class's name.
     */
    public final static Logger logger = LoggerFactory.getLogger(ResetDocumentSelection.class);


    @Override
    public void odgExecutionRoutine(DelegateExecution execution) {
        logger.debug("Start removal for process {} ", processInstance);
        DefaultService.getPrintControlService().clearAllProcessInstanceInformationAboutJoints(processInstance);
        logger.debug("Finish removal for process {} ", processInstance);
    }
}
