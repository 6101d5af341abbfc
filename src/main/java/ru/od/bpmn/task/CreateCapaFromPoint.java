/*
 * Makes sure the process instance has a CapaPlan, creating and saving one in the PREPARING state
 * when none is found. It then turns each selected parameter of the first point tagged
 * "root_causes," into a saved Capa that is added to the plan's elements. Without such a point the
 * routine logs an error and stops after the plan step.
 */
package ru.od.bpmn.task;

import java.util.Date;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;

public class CreateCapaFromPoint extends OdgExternalTask {

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        ProcessInstance processInstance = this.processInstance;
        CapaPlan plan = DefaultService.getProcessManagementService().findProcessInstanceCapaPlan(processInstance);
        // Only a null plan leads to a new one; a plan that is found but has no source plan is used
        // as it is.
        if (plan == null || plan.getSourceCapaPlan() == null) {
            if (plan == null) {
                plan = new CapaPlan();
                plan.setCapaProcessInstance(processInstance);
                plan.setCreationDate(new Date());
                plan.setCapaPlanState(CapaPlanState.PREPARING);
                // The new plan is saved at once, so it persists even when the root-cause point is
                // missing below.
                DefaultService.getProcessManagementService().save(plan);
            }
        }
        logger.debug("Plan is  {} ", plan);


        DesktopSweepPointV2 controlPoints = processInstance.getPoints().stream()
                .filter(
                        r -> r.getParentPoint().getTags() != null
                )
                .filter(
                        r -> r.getParentPoint().getTags().contains("root_causes,")
                ).findFirst().orElse(null);
        if (controlPoints == null) {
            logger.error("Control point is null for process id {}", processInstance.getId());
            return;
        }
        // Each selected parameter's name becomes one Capa's comment, so two selections give two
        // Capas, and an empty selection adds nothing to the plan.
        for (ParameterStringParameters selectedParameter : controlPoints.getSelectedParameters()) {
            Capa capa = new Capa();
            capa.setComments(selectedParameter.getName());
            capa.setDate(new Date());
            capa.setProcessInstance(processInstance);
            DefaultService.getProcessManagementService().save(capa);
            plan.getCapaElements().add(capa);
        }
    }
}
