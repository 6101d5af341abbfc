/*
 * Copies results from the tasks linked to the current process instance's resource installation
 * into one target division task. The routine first looks up the installation registered for this
 * child process instance and returns if there is none. It then gathers the installation's mirrored
 * tasks through ExternalTasksUtil and resolves the target task from the division id variable.
 * Every result of every mirrored task whose point is tagged with copyTo_ is written into the
 * target task's result for the point named in the tag, in one of three ways: a field copy, a join
 * of the selected names, or a text summary of a resource entry. Each write saves the result and
 * then the target task.
 */
package ru.od.bpmn.division_task_utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.task.OdgExternalTask;
import ru.od.bpmn.util.ExternalTasksUtil;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Служебный блок копирования результатов задания.
 */
public class MirroredTasksResultTransferBlock extends OdgExternalTask {

    private static final Logger logger = LoggerFactory.getLogger(MirroredTasksResultTransferBlock.class);
    private static final String POINT_TRANSFER_VARIABLE = "_copyTo_";
    /**
     * Variable key whose value is the numeric id of the target division.
     */
    private static final String TARGET_DIVISION_TASK_TRANSFER_VARIABLE = "target_division";

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        // The source tasks are found through the installation that has this process instance as
        // its child process; without one there is nothing to copy from, so the block returns
        // before reading any variables.
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService()
                .findByChildProcessInstance(processInstance);
        if (resourceInstallation == null) {
            return;
        }
        ExternalTasksUtil externalTasksUtil = new ExternalTasksUtil();
        List<DivisionTask> mirroredTasks = externalTasksUtil.getMirroredTasks(resourceInstallation);

        Map<String, Object> variables = delegateExecution.getVariables();
        // The variable must hold a numeric division id, and the lookup returns the first task of
        // this instance for that division.
        DivisionTask targetDivisionTask = getTargetDivisionTask(variables.get(TARGET_DIVISION_TASK_TRANSFER_VARIABLE).toString());

        if (targetDivisionTask == null) {
            logger.error("targetDivisionTask is null. Abort results transfer.");
            return;
        }

        for (DivisionTask mirroredTask : mirroredTasks) {
            List<DesktopSweepPointV2> taskResults = mirroredTask.getTaskResults();

            // Results are handled in list order, and each one is routed by the tags of its own
            // point rather than by process variables.
            for (DesktopSweepPointV2 resultFrom : taskResults) {
                Point pointFrom = resultFrom.getParentPoint();
                String tags = pointFrom.getTags();
                // Only points whose tags contain copyTo_ take part; points with null tags are
                // skipped.
                if (tags != null && tags.contains("copyTo_")) {

                    FieldUser maker = resultFrom.getMaker();

                    // The target id is the text between the first and the last underscore of the
                    // whole tags string, e.g. "copyTo_34_" gives 34; any other underscore in the
                    // tags moves these bounds.
                    long toId = Long.parseLong(tags.substring(tags.indexOf("_") + 1, tags.lastIndexOf("_")));
                    Point pointTo = DefaultService.getPointManagementService().getPointById(toId);
                    // Equal types are checked first, so a same-type pair always takes the field
                    // copy, and the two text conversions below apply only when the types differ.
                    if (pointFrom.getPointType() == pointTo.getPointType()) {
                        // The target task's existing result for the target point is updated if
                        // present; otherwise a new one is built, so the target task keeps one
                        // result per point.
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

                        // The fields copied depend on the target type; unlisted types carry only
                        // the free-text parameter.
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
                        // A new result is attached to both the target task and the instance's
                        // points; the task is saved after this in every branch that writes.
                        if (persistedPoint == null) {
                            targetDivisionTask.getTaskResults().add(desktopSweepPointV2);
                            processInstance.getPoints().add(desktopSweepPointV2);
                        }
                        DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
                    } else if (pointFrom.getPointType() == PointType.SINGLE_SELECTION && pointTo.getPointType() == PointType.TEXT) {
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
                        // Single selection into text: an empty selection stores a fixed
                        // placeholder text instead of an empty string; otherwise the parameter
                        // names are joined with commas.
                        Set<ParameterStringParameters> selectedParameters = resultFrom.getSelectedParameters();
                        if (selectedParameters.isEmpty()) {
                            desktopSweepPointV2.setSelectedFreeParameter("Значение не указано");
                        } else {
                            desktopSweepPointV2.setSelectedFreeParameter(selectedParameters.stream()
                                    .map(ParameterStringParameters::getName)
                                    .collect(Collectors.joining(",")));
                        }
                        DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);
                        if (persistedPoint == null) {
                            targetDivisionTask.getTaskResults().add(desktopSweepPointV2);
                            processInstance.getPoints().add(desktopSweepPointV2);
                        }
                        DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
                    } else if (pointFrom.getPointType() == PointType.RESOURCE && pointTo.getPointType() == PointType.TEXT) {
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
                        // For a resource result, the free-text parameter holds the installation
                        // id, and a set flag selects the "not used" wording below.
                        String resourceInstallationId = resultFrom.getSelectedFreeParameter();
                        Boolean unused = resultFrom.getFlagValue();
                        StringBuilder result = new StringBuilder();
                        // When the flag is set, the text is the source point's resource type
                        // followed by a fixed "not used" label, and the installation is never
                        // loaded.
                        if (unused) {
                            result.append(pointFrom.getResourceType().toString());
                            result.append(" ");
                            result.append("Не использовался");
                        } else {
                            // Otherwise the installation is loaded by the id parsed from the
                            // free-text parameter, and the text starts with its type, followed by
                            // its internal identifier or, when that is null, its code text.
                            ResourceInstallation installation = DefaultService.getResourceManagementService().getResourceInstallation(Long.parseLong(resourceInstallationId));
                            ResourceSupertype resourceSupertype = installation.getResourceType().getResourceSupertype();
                            result.append(installation.getResourceType().toString());
                            result.append(" ");
                            if (installation.getInternalIdentifier() == null) {
                                result.append(installation.getCodeText());
                            } else {
                                result.append(installation.getInternalIdentifier());
                            }
                            result.append(" ");
                            // Equipment gets a fixed "used" label, while any other supertype gets
                            // the amount and the dimensions, e.g. a type whose string form is T,
                            // code C7, amount 2.5 and dimensions kg give "T C7 2.5 (kg)".
                            if (resourceSupertype == ResourceSupertype.EQUIPMENT) {
                                result.append("Использовался");
                            } else {
                                result.append(resultFrom.getDoubleValue().toString());
                                result.append(" (");
                                result.append(installation.getDimensions());
                                result.append(")");

                            }
                        }
                        desktopSweepPointV2.setSelectedFreeParameter(result.toString());
                        DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);

                        if (persistedPoint == null) {
                            targetDivisionTask.getTaskResults().add(desktopSweepPointV2);
                            processInstance.getPoints().add(desktopSweepPointV2);
                        }
                        DefaultService.getProcessManagementService().saveDivisionTask(targetDivisionTask);
                    } else {
                        // Any other pairing of point types is logged at info level and skipped,
                        // leaving the target result untouched.
                        logger.info("skipping parameter (different pointTypes)" + pointTo.toString());
                    }
                }
            }
        }
    }

    /**
     * Resolves the division by id and returns the first task of this instance for that division,
     * or null when the instance has none.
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

}
