/*
 * Marks every process template created by each division task of the inherited processInstance as
 * usable. Each template is saved on its own, and a task with no created templates changes nothing.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

public class EnableAllProcessTemplatesCreated extends OdgExternalTask {

  @Override
  public void odgExecutionRoutine(DelegateExecution delegateExecution) {
    for (DivisionTask divisionTask : processInstance.getTasks()) {
      for (ProcessTemplate processTemplate : divisionTask.getCreatedProcessTemplates()) {
        processTemplate.setCanBeUsed(true);
        DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
      }
    }
  }
}
