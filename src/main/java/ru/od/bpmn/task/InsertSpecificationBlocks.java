/*
 * Fills the process instance with specification blocks when it has none yet. It takes the
 * highest-id filled point whose parent type is MIXTURE_SELECTION or
 * MIXTURE_FOR_SPECIFICATION_SELECTION and loads that point's stored mixture value. If the process
 * has neither stored nor predefined specifications, SpecificationChecker lists the versions to use
 * and fills the instance, by the mixture's division references when there are any, and the
 * instance is then updated. Otherwise the task only pauses.
 */
package ru.od.bpmn.task;

import java.util.HashMap;
import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.controller.CheckResult;
import ru.selreria.odgassist.controller.SpecificationChecker;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public class InsertSpecificationBlocks extends OdgExternalTask {

  @Override
  public void odgExecutionRoutine(DelegateExecution delegateExecution) {
    // Load mixture from result of mixture loading point. Should be the latest point from processInstance.

    DesktopSweepPointV2 mixtureSelection = this.processInstance.getPoints().stream()
        .filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint().getPointType() == PointType.MIXTURE_SELECTION
                            | desktopSweepPointV2.getParentPoint().getPointType() == PointType.MIXTURE_FOR_SPECIFICATION_SELECTION)
        .sorted((o1, o2) -> (int) (o2.getId() - o1.getId()))
        .findFirst()
        .orElse(null);

    // The stored mixture value may be null, which later selects the plain fill.
    DesktopSweepMixture mixtureSelectionValue =
        DefaultService.getResultManagementService().findByDesktopSweepPoint(mixtureSelection);

    Mixture mixture = null;
    TechProcessStage stage = null;
    Producers producers = null;
    // Mixture, stage and producers stay null when no mixture value was stored.
    if(mixtureSelectionValue != null) {
      mixture = mixtureSelectionValue.getMixture();
      stage = mixtureSelectionValue.getTechProcessStage();
      producers = mixtureSelectionValue.getProducers();
    }

    logger.debug("Start insert blocks {} ", this.processInstance);
    ProcessInstance processInstance = this.processInstance;
    //Если спецификация на каком то из тегов уже есть в процессе то спецификации сами подставятся если нет и нет предопределенных...
    Boolean noSpecifications = DefaultService.getProcessManagementService().findSpecificationVersionByProcessInstance(processInstance).isEmpty();
    Boolean noPredefinedSpecifications = processInstance.getPredefinedSpecifications().isEmpty();
    // Both lists must be empty, because existing or predefined specifications are applied on their
    // own.
    if (noSpecifications && noPredefinedSpecifications) {
      try {
        List<SpecificationVersion> spec = new SpecificationChecker(processInstance, DefaultService.getDivisionManagementService(), new CheckResult(processInstance, new HashMap<>())).listSpecificationVersionsToUse();
        logger.debug("Start fill with spec for {} ", spec.stream().findFirst().orElse(null));
        // Uses the mixture-based fill only when the stored value names at least one division
        // reference.
        if(mixtureSelectionValue == null || mixtureSelectionValue.getDivisionReferences().isEmpty()) {
          SpecificationChecker.Companion.fillProcessInstanceWithSpecification(processInstance, spec);
        } else {
          SpecificationChecker.Companion.fillProcessInstanceWithSpecificationByDesktopSweepMixture(processInstance, spec, mixtureSelectionValue);
        }
        logger.debug("finish fill with spec for {} ", spec.stream().findFirst().orElse(null));

        // The filled blocks reach storage only through this update.
        DefaultService.getProcessManagementService().update(processInstance);
      } catch (Exception e) {
        // The error is logged and rethrown, so the engine sees the task fail.
        logger.error("e", e);
        throw e;
      }
    } else {
      try {
        // With specifications already present, the task only waits 500 ms and changes nothing.
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
