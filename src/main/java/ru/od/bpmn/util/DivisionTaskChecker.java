/*
 * Keeps a process engine and the runtime service taken from it at construction; it has no methods
 * that use them.
 */
package ru.od.bpmn.util;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.RuntimeService;

public class DivisionTaskChecker {
    private ProcessEngine processEngine;
    private RuntimeService runtimeService;

    public DivisionTaskChecker(ProcessEngine processEngine) {
        this.processEngine = processEngine;

        runtimeService = this.processEngine.getRuntimeService();
    }

}
