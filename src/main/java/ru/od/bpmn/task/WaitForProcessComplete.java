/*
 * Reports whether a linked ODG process instance has reached STOP by writing "finished" or
 * "not_finished" into the "process_finished_" variable. When it has stopped and
 * "parameter_to_throw" names a point, the newest result for that point is copied into
 * "parameter_<pointId>". That result comes from the division task whose division matches the
 * point's, and it is converted according to the point's type. If the instance can't be found,
 * nothing is written.
 */
package ru.od.bpmn.task;

import java.util.ArrayList;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;

public class WaitForProcessComplete implements JavaDelegate {
    private static final Logger logger = LoggerFactory.getLogger(WaitForProcessComplete.class);

    /**
     * Read only after it is assigned in the same execute call, that is, when hasParameterToThrow
     * is true.
     */
    private Long parameterToThrowLongId;

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        String uniqueIdForCompleterParameter = "uid_complete_parameter";
        // Two-step lookup. "uid_complete_parameter" holds the name of another variable, and that
        // variable holds the Long process id. For example, if it holds "sub_id", the id is read
        // from "sub_id".
        Long processId = (Long) delegateExecution.getVariable((String) delegateExecution.getVariable(uniqueIdForCompleterParameter));
        logger.debug("process id {} ", processId);

        boolean hasParameterToThrow = false;
        String parameterToThrow = "parameter_to_throw";
        if(delegateExecution.hasVariable(parameterToThrow)){
            String parameterToThrowId = (String) delegateExecution.getVariable(parameterToThrow);
            hasParameterToThrow = true;
            // A non-numeric string throws NumberFormatException here, which propagates out of
            // execute.
            parameterToThrowLongId = Long.valueOf(parameterToThrowId);
        }

        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(processId);
        // An unknown id returns without touching "process_finished_", so that variable keeps any
        // earlier value.
        if(processInstance==null){
            return;
        }
        logger.debug("Process instance {} ", processInstance);

        ProcessState state = processInstance.getState();
        logger.debug("Process state {} ", state);
        String processFinishedKey = "process_finished_";
        // Only STOP counts as finished; every other state writes "not_finished".
        if(state==ProcessState.STOP){
            delegateExecution.setVariable(processFinishedKey, "finished");
            logger.debug("State finished set variable {} to finished", processFinishedKey);
            if(hasParameterToThrow){
                Point parameterToThrowPoint = DefaultService.getPointManagementService().getPointById(parameterToThrowLongId);
                // Takes the first assigned division task whose division equals the point's
                // division.
                DivisionTask divisionTaskForPointToShow = processInstance.getAssignedUsers().stream().filter(divisionTask -> divisionTask.getDivision().equals(parameterToThrowPoint.getDivision())).findFirst().orElse(null);
                if(divisionTaskForPointToShow==null){
                    logger.error("Do not have division task to obtain result {} ", divisionTaskForPointToShow);
                    return;
                }
                // The comparator puts p2 before p1, so results sort newest fixDate first. Of
                // results fixed on two dates, the later one is used.
                DesktopSweepPointV2 result = divisionTaskForPointToShow.getTaskResults().stream().filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint().equals(parameterToThrowPoint)).sorted((p1, p2) -> p2.getFixDate().compareTo(p1.getFixDate())).findFirst().orElse(null);
                if(result==null){
                    logger.error("Do not have result for point {} ", divisionTaskForPointToShow);
                    return;
                }
                Point parentPoint = parameterToThrowPoint;
                if (parentPoint.getPointType().equals(PointType.FLAG)) {
                    Boolean flagValue = result.getFlagValue();
                    // A missing flag value is stored as false.
                    delegateExecution.setVariable("parameter_" + parentPoint.getId(), flagValue != null ? flagValue : false);
                } else if (parentPoint.getPointType().equals(PointType.SINGLE_SELECTION)) {
                    // An empty selection leaves the variable as it was. Otherwise the first
                    // selected parameter in the collection's order is stored.
                    if (!result.getSelectedParameters().isEmpty()) {
                        delegateExecution.setVariable("parameter_" + parentPoint.getId(), result.getSelectedParameters().stream().findFirst().orElse(null));
                    }
                } else if (parentPoint.getPointType().equals(PointType.MULTIPLE_SELECTION)) {
                    // Joins the selected parameters' string forms with ';', for example A, B, C
                    // gives "A;B;C". An empty selection stores "".
                    StringBuilder stringBuilder = new StringBuilder();
                    ArrayList<ParameterStringParameters> parameterStringParameters = new ArrayList<>(result.getSelectedParameters());
                    for (int i = 0; i < parameterStringParameters.size(); i++) {
                        if (i != 0) {
                            stringBuilder.append(";");
                        }
                        stringBuilder.append(parameterStringParameters.get(i));
                    }
                    delegateExecution.setVariable("parameter_" + parentPoint.getId(), stringBuilder.toString());
                } else if (parentPoint.getPointType().equals(PointType.FLOAT)) {
                    // Precision above zero keeps the Double; precision zero stores a Long
                    // truncated toward zero, so 3.7 becomes 3, or null without a value. Negative
                    // precision stores nothing.
                    if (parentPoint.getPrecision() > 0) {
                        delegateExecution.setVariable("parameter_" + parentPoint.getId(), result.getDoubleValue());
                    } else if (parentPoint.getPrecision() == 0) {
                        delegateExecution.setVariable("parameter_" + parentPoint.getId(), result.getDoubleValue() != null ? result.getDoubleValue().longValue() : null);
                    }
                } else if(parentPoint.getPointType() == PointType.DAYS_FROM_CURRENT_DATE){
                    // Stored as returned, with no conversion.
                    delegateExecution.setVariable("parameter_" + parentPoint.getId(), result.getSelectedFreeParameter());
                }
            }
        } else {
            delegateExecution.setVariable(processFinishedKey, "not_finished");
            logger.debug("State not finished set variable {} to not finished", processFinishedKey);
        }
    }
}
