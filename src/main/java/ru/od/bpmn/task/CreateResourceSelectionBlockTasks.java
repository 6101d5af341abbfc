/*
 * When the engine runs this task, it makes sure a process holding a resource selection block also
 * has a task and resource installation rows for the division named by its resource type. The
 * resource installation is looked up with this process as its child process, and its resource
 * type's specified division becomes the target. A completed task for that division is created if
 * the process has none. If no installation rows exist for the process and that division, one row
 * is created per resource property of the division.
 */
package ru.od.bpmn.task;

import java.util.List;
import java.util.Set;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

public class CreateResourceSelectionBlockTasks extends OdgExternalTask {
    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        ProcessInstance odgProcessInstance = processInstance;

        Set<DivisionTask> tasks = processInstance.getTasks();
        for(DivisionTask divisionTask: tasks) {
            if(divisionTask.getDivision() != null && divisionTask.getDivision().getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) {
                // The lookup uses only the process, not the loop's task, so every block task
                // yields the same installation; the existence checks below keep a second block
                // task from adding duplicates.
                ResourceInstallation childResource = DefaultService.getResourceManagementService()
                        .findByChildProcessInstance(odgProcessInstance);
                if(childResource != null
                        && childResource.getResourceType() != null
                        && childResource.getResourceType().getSpecifiedDivision() != null) {
                    Division specifiedDivision = childResource.getResourceType().getSpecifiedDivision();
                    if(!odgProcessInstance.getTasks().stream().anyMatch(a-> specifiedDivision.equals(a.getDivision()))) {
                        DivisionTask specifiedDivisionTask = new DivisionTask();
                        // The new task is complete from the start and is saved before the process
                        // that now holds it is updated.
                        specifiedDivisionTask.setComplete(true);
                        specifiedDivisionTask.setDivision(specifiedDivision);
                        specifiedDivisionTask.setProcess(odgProcessInstance);
                        DefaultService.getProcessManagementService().saveDivisionTask(specifiedDivisionTask);
                        odgProcessInstance.getTasks().add(specifiedDivisionTask);
                        DefaultService.getProcessManagementService().update(odgProcessInstance);
                    }

                    List<DivisionResourceInstallations> resourceInstallations = DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(odgProcessInstance, specifiedDivision);
                    // Rows are created only when none exist yet; existing rows are left as they
                    // are, and a division with no resource properties gets none.
                    if(resourceInstallations.isEmpty()) {
                        List<DivisionResourceProperties> resourceProperties = DefaultService.getDivisionManagementService().getResourceProperties(specifiedDivision);
                        resourceProperties.forEach(divisionResourceProperties -> {
                            DivisionResourceInstallations divisionResourceInstallations = new DivisionResourceInstallations();
                            divisionResourceInstallations.setDivision(specifiedDivision);
                            divisionResourceInstallations.setProcessInstance(odgProcessInstance);
                            divisionResourceInstallations.setDivisionResourceProperties(divisionResourceProperties);
                            DefaultService.getProcessManagementService().save(divisionResourceInstallations);
                        });
                    }
                }
            }
        }
    }
}
