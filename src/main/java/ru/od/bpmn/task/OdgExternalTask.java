/*
 * A template-method base class: execute loads the process instance and its surrogate into fields,
 * then calls odgExecutionRoutine, which subclasses implement and which reads those fields. Each
 * call overwrites both fields, so a value passed to setProcessInstance is replaced when execute
 * runs.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

/**
 * Base for tasks that first load the process instance from odg_process_instance_id and its
 * surrogate. Every exception is logged and rethrown, so the engine sees the failure.
 */
public abstract class OdgExternalTask implements JavaDelegate {
    protected static final Logger logger = LoggerFactory.getLogger("bpmn_logger");
    protected ProcessInstance processInstance;
    protected SurrogateCapaPlanAdapter surrogate;

    /**
     * Returned by toString; it is empty until setName is called.
     */
    public String name = "";

    /**
     * Final, so every subclass routine runs only after the loading steps.
     */
    @Override
    final public void execute(DelegateExecution execution) {

        try {
            logger.debug("Run external task for process business key {} ",  execution.getProcessBusinessKey());
            // A missing variable reaches parseInt as null, which throws NumberFormatException; it
            // is logged and rethrown below.
            processInstance = DefaultService.getProcessManagementService().getById(Integer.parseInt((String) execution.getVariable("odg_process_instance_id")));

            if (processInstance != null)
                logger.debug("process instance {} ", processInstance.getId(), processInstance.getBatchNumber());
            else
                logger.debug("Process instance is null");

            // Runs even when processInstance is null.
            surrogate = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
            logger.debug("Surrogate is {} ", surrogate);
            odgExecutionRoutine(execution);
        } catch (Exception e) {
            // The exception fills the first placeholder and the id the second; the full stack
            // trace is logged on the next line.
            logger.error("Exception in process id {}, {} ", e, processInstance != null ? processInstance.getId() : null);
            logger.error("Followed", e);
            // Needs no throws clause because only unchecked exceptions can reach this catch.
            throw e;
        }
    }

    public abstract void odgExecutionRoutine(DelegateExecution execution);


    @Override
    public String toString() {
        return name;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }
}
