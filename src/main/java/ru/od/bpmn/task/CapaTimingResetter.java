/*
 * Recomputes the timings of a process instance's Capa elements and keeps a history record for each
 * Capa whose ending date moved. The plan is the surrogate adapter's selected plan, or is fetched
 * directly from the process instance when there is no adapter. Copies of every Capa are made
 * before CapaTimingController.calculateTimings runs on the list. Each Capa that is not CLOSED or
 * NULLED is then compared with its copy by creation date. Any exception, including a failed lookup
 * of the "system" master user, is caught at the end and only logged, so the engine sees the task
 * succeed.
 */
package ru.od.bpmn.task;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.controller.CapaTimingController;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.MasterUserManagementService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public class CapaTimingResetter implements JavaDelegate {
    private final static Logger logger = LoggerFactory.getLogger(CapaTimingResetter.class);


    @Override
    public void execute(DelegateExecution delegateExecution) {
        try {
            ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(
                    Integer.parseInt((String) delegateExecution.getVariable("odg_process_instance_id")));
            logger.debug("Reset capa timer for process instance {} ", processInstance);
            SurrogateCapaPlanAdapter surrogate = DefaultService
                    .getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);

            CapaPlan plan;

            if (surrogate == null) {
                logger.debug("This process does not have surrogate plan adapter get plan directly");
                plan = DefaultService
                        .getProcessManagementService().findProcessInstanceCapaPlan(processInstance);
                logger.debug("Plan is  {} ", plan);
            } else {
                logger.debug("We have surrogate adapter");
                plan = surrogate.getSelectedCapaPlan();
                logger.debug("Plan is {} ", plan);
            }
            if (plan != null) {
                logger.debug("Plan is not null");
                List<Capa> capaList = plan.getCapaElements();
                // Copies are taken before calculateTimings so that the old ending dates can be
                // compared afterwards and stored as history.
                List<Capa> capaBeforeUpdate = new ArrayList<>();

                for (Capa capa : capaList) {
                    logger.debug("We have capa to copy {} ", capa);
                    Capa capaToHistory = new Capa(capa);
                    capaBeforeUpdate.add(capaToHistory);
                }
                CapaTimingController capaTimingController = new CapaTimingController(capaList);
                capaTimingController.calculateTimings();

                MasterUserManagementService masterUserManagementService = DefaultService.getMasterUserManagementService();
                UserForDev userForDevByMasterUser = null;
                // A failed lookup is rethrown unchecked and reaches the outer catch, so in that
                // case no Capa is saved.
                try {
                    userForDevByMasterUser = masterUserManagementService.findUserForDevByMasterUser(masterUserManagementService.getMasterUser("system"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // Copied into an effectively final local because the lambda below cannot capture
                // the reassigned variable.
                UserForDev finalUserForDevByMasterUser = userForDevByMasterUser;
                capaList.stream()
                        .filter(capa -> capa.getCapaState() != CapaState.CLOSED &&
                                capa.getCapaState() != CapaState.NULLED)
                        .forEach(capa -> {
                            // Each Capa is paired with its copy by equal creation date. If no copy
                            // matches, get() throws NoSuchElementException, which ends the loop
                            // and is logged, and later Capa stay unsaved.
                            Capa oldCapa = capaBeforeUpdate.stream()
                                    .filter(a -> a.getCreationDate().equals(capa.getCreationDate()))
                                    .findFirst().get();
                            boolean noChanges = oldCapa.getDateOfEnding().equals(capa.getDateOfEnding());
                            if (!noChanges) {
                                logger.debug("We have copied capa {} ", oldCapa);
                                // The old copy is saved as its own record with the system user as
                                // creator, then linked into the live Capa's history. The contains
                                // check keeps it from being added twice.
                                oldCapa.setCreationUserForDev(finalUserForDevByMasterUser);
                                DefaultService.getProcessManagementService().save(oldCapa);
                                logger.debug("Copied capa persisted {} ", oldCapa);
                                if (!capa.getCapasHistory().contains(oldCapa)) {
                                    capa.getCapasHistory().add(oldCapa);
                                    logger.debug("Copied capa addet to history {} ", oldCapa.getCapasHistory().size());
                                }
                            }
                            // Every open Capa is saved, whether or not its ending date changed.
                            DefaultService.getProcessManagementService().save(capa);
                        });
            }

        } catch (Exception e) {
            logger.error("Exception in enable all CAPA", e);
        }
    }
}
