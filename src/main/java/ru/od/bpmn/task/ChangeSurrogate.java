/*
 * Finishes or reactivates Capa linked to a process instance through its surrogate plan adapter.
 * The two flags fixed at construction choose the outcome: nulled forces NULLED, and otherwise
 * processCapa picks NULLED, CLOSED or APPROVED for each Capa. The selected Capa is handled first,
 * then the additionally created Capa, then the selected list. A Capa found in more than one of
 * these is handled again. Without an adapter the task logs an error and returns without changing
 * anything.
 */
package ru.od.bpmn.task;

import java.util.Date;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class ChangeSurrogate implements JavaDelegate {
    /**
     * When true, non-null-request Capa are closed; when false, they go back to APPROVED.
     */
    private final boolean completeFinishing;
    private static final Logger logger = LoggerFactory.getLogger(ChangeSurrogate.class);
    private final boolean nulled;

    /**
     * Leaves nulled false, so the outcome depends on each Capa's state and completeFinishing.
     */
    public ChangeSurrogate(boolean completeFinishing) {
        this.completeFinishing = completeFinishing;
        this.nulled = false;
    }

    public ChangeSurrogate(boolean completeFinishing, boolean nulled) {
        this.completeFinishing = completeFinishing;
        this.nulled = nulled;
    }

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        try {
            ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(
                    Integer.parseInt((String) delegateExecution.getVariable("odg_process_instance_id")));
            logger.debug("Enable all capa for process instance {} ", processInstance);
            SurrogateCapaPlanAdapter surrogate = DefaultService
                    .getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
            CapaPlan plan;
            // In both branches the plan is only logged; the work below reads the adapter alone.
            if (surrogate == null) {
                logger.debug("This process does not have surrogate plan adapter get plan directly");
                plan = DefaultService
                        .getProcessManagementService().findProcessInstanceCapaPlan(processInstance);
                logger.debug("Plan is  {} ", plan);
                logger.error("No surrogate for process id {} . Could not continue return", processInstance.getId());
                return;
            } else {
                logger.debug("We have surrogate adapter");
                plan = surrogate.getSelectedCapaPlan();
                logger.debug("Plan is {} ", plan);
            }
            // A missing selected Capa is logged, but the two lists below are still processed.
            Capa capa = surrogate.getSelectedCapa();
            if (capa == null) {
                logger.error("No surrogate plan element for process {} . Could not continue return", processInstance.getId());
            } else {
                processCapa(capa);
            }
            for (Capa additionalCapa : surrogate.getAdditionallyCreatedCapa()) {
                processCapa(additionalCapa);
            }
            for (Capa selectedCapa : surrogate.getSelectedCapas()) {
                processCapa(selectedCapa);
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, and Capa processed before the failure stay saved.
            logger.error("Exception in completeFinishing all CAPA", e);
            throw e;
        }
    }

    private void processCapa(Capa capa) {

        if (!nulled) {

            // A Capa requested to be nulled ends NULLED. Otherwise with completeFinishing the Capa
            // ends CLOSED, else APPROVED.
            if (capa.getCapaState() == CapaState.REQUEST_NULL) {
                complete(capa, CapaState.NULLED);
            } else if (completeFinishing) {
                complete(capa, CapaState.CLOSED);
            } else {
                // Reactivation clears the completion request and sends capaEnabled instead of
                // capaFinished.
                capa.setRequestToComplete(false);
                capa.setCapaState(CapaState.APPROVED);
                DefaultService.getProcessManagementService().save(capa);
                DefaultService.getNotificationService().capaEnabled(capa);
                logger.debug("Set capa {} to remade", capa);
            }
        } else {
            complete(capa, CapaState.NULLED);
        }
    }

    /**
     * Marks the Capa closed with the current time, sets the given final state, saves it, then
     * notifies the responsible user.
     */
    private void complete(Capa capa, CapaState finalState) {
        capa.setClosed(true);
        capa.setCapaState(finalState);
        capa.setRealClosingDate(new Date());
        DefaultService.getProcessManagementService().save(capa);
        // This runs after the save. If the responsible user or its master user is null, the
        // NullPointerException leaves the Capa closed but unnotified, and execute rethrows it.
        FieldUser accessedUser = capa.getResponsibleUserForDev().getMasterUser().getAccessedUser();
        if (accessedUser == null) {
            // An empty FieldUser is used so that the notification is still sent when no user is
            // linked.
            accessedUser = new FieldUser();
        }
        DefaultService.getNotificationService().capaFinished(capa, accessedUser);
        logger.debug("Set capa {} to closed", capa);
    }
}
