/*
 * Decides whether every corrective action tied to an ODG process instance is done, and stores the
 * answer in the "capa_finished" execution variable for the BPMN flow to branch on. The instance is
 * found through the "odg_process_instance_id" variable, and its plan and action list are loaded.
 * If the plan has a source plan, that plan's elements are checked instead. When nothing is left
 * open, the plan gets a closing date and the END state and is saved. Any exception is logged and
 * swallowed.
 */
package ru.od.bpmn.task;

import java.util.Date;
import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.CapaState;

public class WaitForAllCapaFinished implements JavaDelegate {
    private final static Logger logger = LoggerFactory.getLogger(EnableAllCAPA.class);

    @Override
    public void execute(DelegateExecution delegateExecution) {
        // Once "capa_finished" is true on the execution, later runs return at once; a stored false
        // is computed again.
        if (Boolean.TRUE.equals(delegateExecution.getVariable("capa_finished"))){
            return;
        }
        try {
            logger.debug("Wait for all capa finished");

            // The variable must be a String holding an integer. Another type or text makes this
            // throw, the catch below logs it, and "capa_finished" keeps its earlier value.
            ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(Integer.parseInt((String) delegateExecution.getVariable("odg_process_instance_id")));
            CapaPlan plan = DefaultService.getProcessManagementService().findProcessInstanceCapaPlan(processInstance);
            List<Capa> capaByProcessInstance = DefaultService.getProcessManagementService().findCapaByProcessInstance(processInstance);
            if(plan!=null) {
                // A source plan replaces the instance's own list, so progress is judged on that
                // plan's elements.
                if (plan.getSourceCapaPlan() != null) {
                    capaByProcessInstance = plan.getSourceCapaPlan().getCapaElements();
                    logger.debug("External view");
                }
            }

            logger.debug("List of not completed capas");
            for (Capa capa : capaByProcessInstance){
                logger.debug("---- {} ", capa);
            }
            // An action is open when it is (changed or first-saved) and not in the list, and its
            // state is neither CLOSED nor NULLED. The single `&` means isNotInList is always
            // called. For example, a changed, not-in-list action in any other state adds 1.
            int notFinishedCount = (int) capaByProcessInstance.stream()
                    .filter(s->(s.isChanged()||s.isFirstSave())&s.isNotInList())
                    .filter(capa1->capa1.getCapaState()!= CapaState.CLOSED && capa1.getCapaState()!= CapaState.NULLED).count();
            if (notFinishedCount>0){
                logger.debug("Some capa has not been finished count of not finished {} ", notFinishedCount);

                // Writing false, rather than leaving the variable alone, lets a later run
                // recompute it.
                delegateExecution.setVariable("capa_finished", false);
            } else {
                // An empty list also counts as zero open actions, so the plan is closed then too.
                if(plan != null) {
                    plan.setClosingDate(new Date());
                    plan.setCapaPlanState(CapaPlanState.END);
                    DefaultService.getProcessManagementService().save(plan);
                } else {
                    logger.debug("Plan is null for process instance {} ", processInstance);
                }

                logger.debug("All capa has been finished");
                delegateExecution.setVariable("capa_finished", true);
            }
        } catch(Exception e){
            // Catches everything, so the delegate never fails the engine step.
            logger.error("Exception in enable all CAPA", e);
        }
    }
}
