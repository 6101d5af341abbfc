/*
 * Copies the accessed users of a division task in a surrogate's source process onto a division
 * task of the current process. The current process comes from the odg_process_instance_id
 * variable, and the source process from the SurrogateCapaPlanAdapter found for it. When divisions
 * tagged responsible_engineer_set_up and responsible_engineer_target both exist, the tags pick the
 * two tasks; otherwise the source_division_id and target_division_id variables name the divisions.
 * A missing surrogate is logged and ends the task with no change.
 */
package ru.od.bpmn.task;

import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class DivisionTaskAssigner implements JavaDelegate {

    private final static Logger logger = LoggerFactory.getLogger(DivisionTaskAssigner.class);

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        ProcessInstance processInstance =  DefaultService.getProcessManagementService()
                .getById(Integer.parseInt((String) delegateExecution.getVariable("odg_process_instance_id")));
        logger.debug("Enable all capa for process instance {} ", processInstance);

        String divisionIdVal = "source_division_id";
        String targetDivisionIdVal = "target_division_id";

        String sourceTag = "responsible_engineer_set_up";
        String targetTag = "responsible_engineer_target";

        List<Division> sources = DefaultService.getDivisionManagementService().findDivisionsByTags(sourceTag);
        List<Division> targets = DefaultService.getDivisionManagementService().findDivisionsByTags(targetTag);

        SurrogateCapaPlanAdapter surrogate = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);

        // Tag mode needs at least one division for each tag; if either list is empty, the id
        // variables are used instead.
        if (!sources.isEmpty() && !targets.isEmpty()) {
            ProcessInstance sourceInstance;
            if (surrogate == null) {
                logger.error("No surrogate for process. Could not continue return for process id {}", processInstance.getId());
                return;
            }
            logger.debug("We have surrogate adapter");

            sourceInstance = surrogate.getSourceProcessInstance();
            DivisionTask sourceDivisionTask = null;
            // The first task in iteration order whose division carries the source tag is taken and
            // other matches are ignored; the target loop does the same for this process.
            for (DivisionTask divisionTask : sourceInstance.getTasks()) {
                if (sources.contains(divisionTask.getDivision())) {
                    sourceDivisionTask = divisionTask;
                    break;
                }
            }
            DivisionTask targetDivisionTask = null;
            for (DivisionTask divisionTask : processInstance.getTasks()) {
                if (targets.contains(divisionTask.getDivision())) {
                    targetDivisionTask = divisionTask;
                    break;
                }
            }
            // Users are added to the target task; users already on it stay. Without both tasks
            // nothing changes.
            if (sourceDivisionTask != null && targetDivisionTask != null) {
                targetDivisionTask.getAccessedUsers().addAll(sourceDivisionTask.getAccessedUsers());
                DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
            }
        } else {
            // Both id variables must be numeric strings; they are read before the surrogate check,
            // so a bad value fails the task even when there is no surrogate.
            Long divisionId = Long.parseLong((String) delegateExecution.getVariable(divisionIdVal));
            Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionId);

            Long targetDivisionId = Long.parseLong((String) delegateExecution.getVariable(targetDivisionIdVal));
            Division targetDivision = DefaultService.getDivisionManagementService().getDivisionById(targetDivisionId);

            ProcessInstance instance;
            if (surrogate == null) {
                logger.error("No surrogate for process. Could not continue return for process id {}", processInstance.getId());
                return;
            }
            logger.debug("We have surrogate adapter");

            instance = surrogate.getSourceProcessInstance();

            DivisionTask divisionTask = instance.getTasks().stream().filter(divisionT -> divisionT.getDivision().equals(division)).findFirst().orElse(null);
            // If the source process has no task for the division, or this process none for the
            // target division, nothing changes.
            if(divisionTask != null) {
                // Unlike tag mode, the target is looked up in getAssignedUsers() rather than
                // getTasks(), matched by division against the target division.
                DivisionTask targetDivisionTask = processInstance.getAssignedUsers().stream()
                        .filter(divisionTask1 -> divisionTask1.getDivision().equals(targetDivision))
                        .findFirst().orElse(null);

                if (targetDivisionTask != null) {
                    targetDivisionTask.getAccessedUsers().addAll(divisionTask.getAccessedUsers());
                    DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
                }
            }
        }
    }
}
