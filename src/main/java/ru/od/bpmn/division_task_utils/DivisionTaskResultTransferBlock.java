/*
 * Copies answers between points of the current process instance into the division task of one
 * target division, driven by process variables. The routine resolves the target task from the
 * division id held in one variable. It then handles every variable whose key contains the copy
 * marker: the variable's value names a source point and a target point, the newest result for the
 * source point is found among the instance's points, and its value is written into the target
 * task's result for the target point. Each copy saves the result and then the target task, and a
 * newly built result is also appended to the task's results and to the instance's points.
 */
package ru.od.bpmn.division_task_utils;

import java.util.Map;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.task.OdgExternalTask;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Служебный блок копирования результатов задания.
 */
public class DivisionTaskResultTransferBlock extends OdgExternalTask {

    private static final Logger logger = LoggerFactory.getLogger(DivisionTaskResultTransferBlock.class);
    /**
     * Marker searched for anywhere inside a variable key; a matching variable carries a source
     * point id and a target point id in its value.
     */
    private static final String POINT_TRANSFER_VARIABLE = "_copyTo_";
    /**
     * Key of the variable whose value is parsed as a numeric division id to pick the target task.
     */
    private static final String TARGET_DIVISION_TASK_TRANSFER_VARIABLE = "target_division";
    private ResourceInstallation resourceInstallation;

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        Map<String, Object> variables = delegateExecution.getVariables();
        // The target variable must be present and hold a decimal number, because
        // getTargetDivisionTask parses it with Long.parseLong before any copying starts.
        DivisionTask targetDivisionTask = getTargetDivisionTask(variables.get(TARGET_DIVISION_TASK_TRANSFER_VARIABLE).toString());
        // Null when no task of the instance belongs to that division; nothing is copied then.
        if (targetDivisionTask == null) {
            logger.error("targetDivisionTask is null. Abort results transfer.");
            return;
        }
        for (String key : variables.keySet()) {
            // The check uses contains, not equality, so any key with the marker somewhere inside
            // it counts.
            if (key.contains(POINT_TRANSFER_VARIABLE)) {
                // The value holds both ids: for "12_copyTo_34" the source id is the text before
                // the first underscore (12) and the target id is the text after the last one (34).
                String copyValue = variables.get(key).toString();
                Point pointFrom = getPointFrom(copyValue);
                Point pointTo = getPointTo(copyValue);
                // Among the instance's results for the source point, the one with the highest id
                // is taken, because the comparator sorts ids in descending order; null when the
                // point has no result.
                DesktopSweepPointV2 resultFrom = processInstance.getPoints().stream()
                        .filter(desktopSweepPoint -> desktopSweepPoint.getParentPoint().equals(pointFrom))
                        .sorted((a, b) -> (int) (b.getId() - a.getId()))
                        .findFirst()
                        .orElse(null);
                FieldUser maker = resultFrom != null ? resultFrom.getMaker() : null;

                // The plain field copy runs for every type pairing except single selection into
                // text, which has its own branch below, so the final else is reached only when no
                // source result exists.
                if (resultFrom != null && !(pointFrom.getPointType() == PointType.SINGLE_SELECTION && pointTo.getPointType() == PointType.TEXT)) {
                    // An existing result of the target task for the target point is updated in
                    // place so the task keeps one result per point; otherwise a fresh one is
                    // built.
                    DesktopSweepPointV2 persistedPoint = targetDivisionTask.getTaskResults().stream()
                            .filter(pot -> pot.getParentPoint().equals(pointTo))
                            .findFirst()
                            .orElse(null);

                    DesktopSweepPointV2 desktopSweepPointV2 = new DesktopSweepPointV2();
                    if (persistedPoint != null) {
                        desktopSweepPointV2 = persistedPoint;
                    }
                    desktopSweepPointV2.setParentPoint(pointTo);
                    desktopSweepPointV2.setMaker(maker);

                    // The fields copied depend on the target point's type; unlisted types, text
                    // among them, carry only the free-text parameter.
                    switch (pointTo.getPointType()) {
                        case DATE, DATE_ONLY ->
                                desktopSweepPointV2.setDateValue(resultFrom.getDateValue());
                        case FLOAT ->
                                desktopSweepPointV2.setDoubleValue(resultFrom.getDoubleValue());
                        case FLAG ->
                                desktopSweepPointV2.setFlagValue(resultFrom.getFlagValue());
                        case RESOURCE -> {
                            desktopSweepPointV2.setDoubleValue(resultFrom.getDoubleValue());
                            desktopSweepPointV2.setFlagValue(resultFrom.getFlagValue());
                            desktopSweepPointV2.setResourceOperation(resultFrom.getResourceOperation());
                            desktopSweepPointV2.setSelectedFreeParameter(resultFrom.getSelectedFreeParameter());
                        }
                        default ->
                                desktopSweepPointV2.setSelectedFreeParameter(resultFrom.getSelectedFreeParameter());
                    }

                    DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);
                    // Only a newly built result is attached to the target task and to the
                    // instance's points; the task is saved afterwards in either case.
                    if (persistedPoint == null) {
                        targetDivisionTask.getTaskResults().add(desktopSweepPointV2);
                        processInstance.getPoints().add(desktopSweepPointV2);
                    }
                    DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
                } else if (resultFrom != null && pointFrom.getPointType() == PointType.SINGLE_SELECTION && pointTo.getPointType() == PointType.TEXT) {
                    // Single selection into text uses the same update-or-create step, but the
                    // stored text is the names of all selected parameters joined with commas, e.g.
                    // names A and B give "A,B"; an empty selection gives an empty string.
                    DesktopSweepPointV2 persistedPoint = targetDivisionTask.getTaskResults().stream()
                            .filter(pot -> pot.getParentPoint().equals(pointTo))
                            .findFirst()
                            .orElse(null);
                    DesktopSweepPointV2 desktopSweepPointV2 = new DesktopSweepPointV2();
                    if (persistedPoint != null) {
                        desktopSweepPointV2 = persistedPoint;
                    }
                    desktopSweepPointV2.setParentPoint(pointTo);
                    desktopSweepPointV2.setMaker(maker);
                    desktopSweepPointV2.setSelectedFreeParameter(resultFrom.getSelectedParameters().stream()
                            .map(ParameterStringParameters::getName)
                            .collect(Collectors.joining(",")));
                    DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);
                    if (persistedPoint == null) {
                        targetDivisionTask.getTaskResults().add(desktopSweepPointV2);
                        processInstance.getPoints().add(desktopSweepPointV2);
                    }
                    DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
                } else {
                    // The failure is logged rather than thrown, so a missing source result does
                    // not stop the remaining variables.
                    logger.error("abort data transfer for " + pointFrom.toString() + " result is null");
                }
            }
        }
    }

    /**
     * Resolves the division by id through the division service and returns the first task of this
     * process instance whose division equals it, or null if there is none.
     */
    private DivisionTask getTargetDivisionTask(String targetDivisionId) {
        long targetId = Long.parseLong(targetDivisionId);
        Division targetDivision = DefaultService.getDivisionManagementService().getDivisionById(targetId);
        DivisionTask targetDivisionTask = processInstance.getTasks().stream()
                .filter(divisionTask -> divisionTask.getDivision().equals(targetDivision))
                .findFirst()
                .orElse(null);
        return targetDivisionTask;
    }

    /**
     * The source id is everything before the first underscore of the variable value; parsing fails
     * if that text is not a number.
     */
    private Point getPointFrom(String variable) {
        String from = variable.substring(0, variable.indexOf("_"));
        long fromId = Long.parseLong(from);
        Point pointFrom = DefaultService.getPointManagementService().getPointById(fromId);
        return pointFrom;
    }

    /**
     * The target id is everything after the last underscore, and the point is then loaded by that
     * id from the point service.
     */
    private Point getPointTo(String variable) {
        String to = variable.substring(variable.lastIndexOf("_") + 1);
        long toId = Long.parseLong(to);
        Point pointTo = DefaultService.getPointManagementService().getPointById(toId);
        return pointTo;
    }

    /**
     * Returns the marker and key constants so that process variables can be built in the form this
     * block recognises.
     */
    public static String getPointTransferVariable() {
        return POINT_TRANSFER_VARIABLE;
    }

    public static String getTargetDivisionTaskTransferVariable() {
        return TARGET_DIVISION_TASK_TRANSFER_VARIABLE;
    }

}
