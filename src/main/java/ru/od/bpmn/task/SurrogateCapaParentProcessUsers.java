/*
 * Copies the users who have access to a division task of a source process onto a division task of
 * the current process. The current process id and the source and target division ids arrive as
 * string execution variables and are parsed to numbers, so a missing or non-numeric value throws.
 * The source process comes from the SurrogateCapaPlanAdapter linked to the current process.
 * Without an adapter the step logs and ends with no change, and without a source-division task
 * nothing is copied.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class SurrogateCapaParentProcessUsers implements JavaDelegate {
    private static final Logger logger = LoggerFactory.getLogger(SurrogateCapaParentProcessUsers.class);

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(Integer
                .parseInt(((String) delegateExecution.getVariable("odg_process_instance_id"))));

        logger.debug("Enable all capa for process instance {} ", processInstance);
        String divisionIdVal = "source_division_id";
        String targetDivisionIdVal = "target_division_id";
        Long divisionId = Long.parseLong((String) delegateExecution.getVariable(divisionIdVal));
        Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionId);

        Long targetDivisionId = Long.parseLong((String) delegateExecution.getVariable(targetDivisionIdVal));
        Division targetDivision = DefaultService.getDivisionManagementService().getDivisionById(targetDivisionId);


        SurrogateCapaPlanAdapter surrogate = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
        if (surrogate == null) {
            logger.error("No surrogate for process. Could not continue return for process id {}", processInstance.getId());
            return;
        }
        logger.debug("We have surrogate adapter");
        ProcessInstance instance = surrogate.getSourceProcessInstance();
        // The first task of the source process whose division equals the source division supplies
        // the users.
        DivisionTask divisionTask = instance.getTasks().stream()
                .filter(instanceTask -> instanceTask.getDivision().equals(division))
                .findFirst()
                .orElse(null);
        if (divisionTask != null) {
            // The target is searched among the current process's getAssignedUsers entries, which
            // are division tasks, matched by the target division.
            DivisionTask targetDivisionTask = processInstance.getAssignedUsers().stream()
                    .filter(assignedTask -> assignedTask.getDivision().equals(targetDivision)).findFirst()
                    .orElse(null);
            // Users are added to the target task's existing set rather than replacing it, and the
            // target task is then saved.
            targetDivisionTask.getAccessedUsers().addAll(divisionTask.getAccessedUsers());

            DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
        }

    }
}
