/*
 * Reads one result from a source process into an execution variable. The current process id, a
 * division id and a point id come from string execution variables and are parsed to numbers. The
 * variable parameter_to_set_name gives the name of the variable to write. The source process is
 * the one held by the SurrogateCapaPlanAdapter of the current process; with no adapter the step
 * logs and returns.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class SurrogateCapaParentProcessVariableObtainer implements JavaDelegate {
    private static final Logger logger = LoggerFactory.getLogger(SurrogateCapaParentProcessVariableObtainer.class);

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(Integer
                .parseInt(((String) delegateExecution.getVariable("odg_process_instance_id"))));

        logger.debug("Enable all capa for process instance {} ", processInstance);
        String divisionIdVal = "division_id";
        String pointIdVal = "point_id";
        String parameterToSet = "parameter_to_set_name";
        String parameterToSetName = ((String) delegateExecution.getVariable(parameterToSet));
        Long divisionId = Long.parseLong((String) delegateExecution.getVariable(divisionIdVal));
        Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionId);
        Long pointId = Long.parseLong((String) delegateExecution.getVariable(pointIdVal));
        Point point = DefaultService.getPointManagementService().getPointById(pointId);

        SurrogateCapaPlanAdapter surrogate = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
        if (surrogate == null) {
            logger.error("No surrogate for process. Could not continue return for process id {}", processInstance.getId());
            return;
        }
        logger.debug("We have surrogate adapter");
        ProcessInstance instance = surrogate.getSourceProcessInstance();
        // Only the first task of the source process for the division is searched.
        DivisionTask divisionTask = instance.getTasks().stream()
                .filter(
                        divisionT -> divisionT.getDivision().equals(division)
                ).findFirst()
                .orElse(null);
        // When the division has no task in the source process, the target variable is left unset
        // rather than set to null.
        if (divisionTask != null) {
            DesktopSweepPointV2 res = divisionTask.getTaskResults().stream()
                    .filter(result -> result.getParentPoint().equals(point)).findFirst().orElse(null);
            // The value is the first result whose parent point equals the requested point, or null
            // when the task has no such result.
            delegateExecution.setVariable(parameterToSetName, res);

        }
    }
}
