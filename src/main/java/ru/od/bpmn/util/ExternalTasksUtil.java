/*
 * For a resource installation, walks the division tasks of the process that started its creation
 * and collects one mirror task for each, always looked up in that same process instance. The
 * division used for the lookup is the mirrored division id if set. Otherwise it is the specified
 * division of the resource's type for resource-selection blocks, or else the task's own division.
 * Missing resource setup is reported to the user through Vaadin warning notifications.
 */
package ru.od.bpmn.util;

import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

public class ExternalTasksUtil {
  public ExternalTasksUtil() {}
  public List<DivisionTask> getMirroredTasks(ResourceInstallation resourceInstallation) {
    // The installation is reloaded by id, and its creation process is reloaded below; a null
    // creation process throws on the next statement.
    ProcessInstance startedCreationProcessInstance =
            DefaultService.getResourceManagementService()
                    .getResourceInstallation(resourceInstallation.getId())
                    .getStartedCreationProcessInstance();

    ProcessInstance processInstance =
            DefaultService.getProcessManagementService().getById(startedCreationProcessInstance.getId());
    List<DivisionTask> tasks = new ArrayList<>(processInstance.getTasks());
    List<DivisionTask> resultList = new ArrayList<>();
    tasks.forEach((task) -> {
      // Each task is reloaded by id so its division is read from the service.
      task = DefaultService.getProcessManagementService().getDivisionTask(task.getId());

      Division division = task.getDivision();
      DivisionTask mirroredDivisionTask;
      if (division.getMirroredDivisionId() != null) {
        mirroredDivisionTask =
                DefaultService.getProcessManagementService()
                        .findDivisionTaskByDivisionAndProcessInstance(
                                DefaultService.getDivisionManagementService()
                                        .getDivisionById(division.getMirroredDivisionId()),
                                processInstance
                        )
                        .stream()
                        .findAny()
                        .orElse(null);
      } else {
        // Looks up the resource whose child process is this instance; this lookup repeats for
        // every task without a mirrored division.
        ResourceInstallation childResource =
                DefaultService.getResourceManagementService()
                        .findByChildProcessInstance(processInstance);
        if (childResource == null) {
          Notification.show("У данного процесса нет привязанного ресурса", Notification.Type.WARNING_MESSAGE);
          // Returning from the lambda skips only this task, so the warning can appear once per
          // such task.
          return;
        }
        if (childResource.getResourceType() == null
                || childResource.getResourceType().getSpecifiedDivision() == null) {
          // Only a warning: processing continues, and for a selection block with no type a null
          // division is passed to the lookup.
          Notification.show(
                  "У ресурса не настроен специфицированный элемент процесса",
                  Notification.Type.WARNING_MESSAGE);
        }
        if (task.getDivision().getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) {
          mirroredDivisionTask =
                  DefaultService.getProcessManagementService()
                          .findDivisionTaskByDivisionAndProcessInstance(
                                  childResource.getResourceType() == null ? null : childResource.getResourceType().getSpecifiedDivision(),
                                  processInstance
                          )
                          .stream()
                          .findAny()
                          .orElse(null);
        } else {
          // Looks up a task of the same division in the same process, which can be the task
          // itself.
          mirroredDivisionTask =
                  DefaultService.getProcessManagementService()
                          .findDivisionTaskByDivisionAndProcessInstance(task.getDivision(), processInstance)
                          .stream()
                          .findAny()
                          .orElse(null);
        }
      }
      // Tasks with no match are dropped, so the result can be shorter than the process's task
      // list; order follows that list.
      if (mirroredDivisionTask != null) {
        resultList.add(mirroredDivisionTask);
      }
    });

    return resultList;
}


}
