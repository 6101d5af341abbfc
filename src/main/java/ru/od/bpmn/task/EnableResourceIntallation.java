/*
 * Enables the resource installation linked to the inherited processInstance as its child process,
 * then saves it. When no installation is found, nothing is changed or saved.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

public class EnableResourceIntallation extends OdgExternalTask {

  @Override
  public void odgExecutionRoutine(DelegateExecution delegateExecution) {
    ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);
    if (resourceInstallation != null) {
      resourceInstallation.setEnabled(true);
      DefaultService.getResourceManagementService().save(resourceInstallation);
    }

  }
}
