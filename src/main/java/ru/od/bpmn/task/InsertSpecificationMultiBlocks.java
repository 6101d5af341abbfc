/*
 * Fills the process instance with specification versions, once for each parameter picked at the
 * point tagged "points_selection,", but only while the instance has neither found nor predefined
 * specifications. The newest mixture-selection result is read first and its mixture, stage and
 * producers are held in locals. When specifications already exist the routine only pauses.
 * Otherwise SpecificationChecker works out the distinct versions to use, and the instance is
 * filled and updated. Each task with no pseudoname whose division is outside the template's
 * divisions is then named after the parameter and saved.
 */
package ru.od.bpmn.task;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.controller.CheckResult;
import ru.selreria.odgassist.controller.SpecificationChecker;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public class InsertSpecificationMultiBlocks extends OdgExternalTask {

    @Override
    public void odgExecutionRoutine(DelegateExecution execution) {
        // Sorting by id descending puts the largest id first; for ids 5 and 9 the comparator gives
        // 9 - 5 = 4 for (5, 9), so 9 comes first. The single "|" evaluates both point-type checks
        // before combining them.
        DesktopSweepPointV2 mixtureSelection = processInstance.getPoints().stream().filter(x -> x.getParentPoint().getPointType() == PointType.MIXTURE_SELECTION | x.getParentPoint().getPointType() == PointType.MIXTURE_FOR_SPECIFICATION_SELECTION)
                .sorted((x, y) -> (int) (y.getId() - x.getId()))
                .findFirst().orElse(null);
        DesktopSweepMixture mixtureSelectionValue = DefaultService.getResultManagementService().findByDesktopSweepPoint(mixtureSelection);
        Mixture mixture = null;
        TechProcessStage stage = null;
        Producers producers = null;

        // When no mixture result is found, mixture, stage and producers stay null.
        if (mixtureSelectionValue != null) {
            mixture = mixtureSelectionValue.getMixture();
            stage = mixtureSelectionValue.getTechProcessStage();
            producers = mixtureSelectionValue.getProducers();
        }

        logger.debug("Start insert multiblocks {} ", processInstance);
        // Tags are compared with a trailing comma included, and points with null tags are filtered
        // out first so contains is never called on null.
        DesktopSweepPointV2 pointsSelectionResult = processInstance.getPoints().stream()
                .filter(x -> x.getParentPoint().getTags() != null)
                .filter(x -> x.getParentPoint().getTags().contains("points_selection,"))
                .findFirst().orElse(null);

        Boolean noSpecifications =DefaultService.getProcessManagementService().findSpecificationVersionByProcessInstance(processInstance).isEmpty();
        Boolean noPredefinedSpecifications = processInstance.getPredefinedSpecifications().isEmpty();


        // Insertion runs only when both lists are empty; one predefined specification alone is
        // enough to take the pause branch instead.
        if (!(noSpecifications && noPredefinedSpecifications)) {
            logger.debug("has tasks");
            try {
                // An interruption is only printed and the routine then returns normally.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {

            if (pointsSelectionResult == null) {
                logger.error("Error during multiblocks insertion no point with tag points_selection specified for process id {}", processInstance.getId());
            } else {

                // With no selected parameters the error is logged and the routine returns without
                // throwing, so the engine sees no failure.
                if (pointsSelectionResult.getSelectedParameters().isEmpty()) {
                    logger.error("Error during multiblocks insertion no results specified with tag points_selection specified for process id {}", processInstance.getId());
                } else {
                    try {

                        // The CheckResult starts from an empty map, and distinct drops versions
                        // that are equal to one already collected.
                        List<SpecificationVersion> spec = new SpecificationChecker(processInstance, DefaultService.getDivisionManagementService(), new CheckResult(processInstance, new HashMap<>())).listSpecificationVersionsToUse()
                                .stream().distinct().collect(Collectors.toList());

                        for (ParameterStringParameters p : pointsSelectionResult.getSelectedParameters()) {

                            logger.debug("Insert block for parameter {} ", p);

                            // Each pass fills and updates with the same list. A task named in an
                            // earlier pass no longer has an empty pseudoname, so it keeps that
                            // earlier parameter's name.
                            SpecificationChecker.Companion.fillProcessInstanceWithSpecification(processInstance, spec);

                            DefaultService.getProcessManagementService().update(processInstance);

                            for (DivisionTask divisionTask : processInstance.getTasks()) {
                                logger.debug("----Insert task {} ", divisionTask);
                                if ((divisionTask.getPseudoname() == null || divisionTask.getPseudoname().isEmpty()) && !processInstance.getTemplate().getDivisions().contains(divisionTask.getDivision())) {
                                    divisionTask.setPseudoname(p.getName());
                                    DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any failure is logged and rethrown; the work done for earlier parameters
                        // is kept.
                        logger.error("e", e);
                        // Rethrowing needs no throws clause because the try body throws only
                        // unchecked exceptions.
                        throw e;
                    }
                }
            }
        }
    }
}
