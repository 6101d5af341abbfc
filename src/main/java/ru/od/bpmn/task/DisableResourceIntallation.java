/*
 * Disables the resource installation whose child process is the current process and saves it; when
 * no such installation exists, it only logs the null lookup.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

public class DisableResourceIntallation extends OdgExternalTask {
    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService()
                .findByChildProcessInstance(processInstance);
        logger.debug("Resource installation is {} ", resourceInstallation);
        if(resourceInstallation != null){
            resourceInstallation.setEnabled(false);
            DefaultService.getResourceManagementService().save(resourceInstallation);
        }
    }
}
