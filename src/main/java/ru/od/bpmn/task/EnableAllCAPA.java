/*
 * Activates the CAPA items of a process instance when run as a process delegate. It reads the
 * string variable odg_process_instance_id, parses it and loads that instance, then looks for a
 * surrogate plan adapter. With an adapter, it saves the selected plan, then activates, saves and
 * notifies the selected capa, the additionally created capas and the selected capas. Without one,
 * it reads the plan directly, stops if that plan has a source plan, and passes each capa element
 * through processCapa. The updateCapaPlanState flag decides whether the plan is marked IN_PROGRESS
 * with today's approval date.
 */
package ru.od.bpmn.task;

import java.util.Date;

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
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class EnableAllCAPA implements JavaDelegate {
  private static final Logger logger = LoggerFactory.getLogger(EnableAllCAPA.class);
  /**
   * When false, neither branch changes the plan's state or approval date, but the surrogate branch
   * still saves the plan.
   */
  private final boolean updateCapaPlanState;


  /**
   * Defaults to updating the plan state.
   */
  public EnableAllCAPA() {
    this(true);
  }

  public EnableAllCAPA(boolean updateCapaPlanState) {
    this.updateCapaPlanState = updateCapaPlanState;
  }

  @Override
  public void execute(DelegateExecution delegateExecution) {
    // Any exception is caught below and only logged, so the process continues without activated
    // CAPA. This includes a missing or non-numeric odg_process_instance_id.
    try {
      // получаем процесс
      ProcessInstance processInstance = (DefaultService.getProcessManagementService().getById(Integer.parseInt((String) delegateExecution.getVariable("odg_process_instance_id"))));
      logger.debug("Enable all capa for process instance {} ", processInstance);
      //Получаем заместитель план адаптер
      SurrogateCapaPlanAdapter surrogate = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
      CapaPlan plan;
      // Without a surrogate adapter, the plan is read for the process instance directly.
      if (surrogate == null) {
        logger.debug("This process does not have surrogate plan adapter get plan directly");
        //без суррогатного плана план берем из базы напрямую
        plan = DefaultService.getProcessManagementService().findProcessInstanceCapaPlan(processInstance);
        //если у плана есть родитель то запускать не нужно
        if (plan != null && plan.getSourceCapaPlan() != null) return;
        logger.debug("Plan is  {} ", plan);
      } else {
        logger.debug("We have surrogate adapter");
        // The surrogate's selected plan is used without checking it for a source plan.
        plan = surrogate.getSelectedCapaPlan();
        logger.debug("Plan is {} ", plan);
      }

      if (surrogate != null) {
        //если нужно обновлять план - меняем его статус, затем отдаем задание на сохранение
        if (updateCapaPlanState) {
          logger.debug("Plan is not null");
          plan.setApprovalDate(new Date());
          plan.setCapaPlanState(CapaPlanState.IN_PROGRESS);
        }
        // In this branch the plan is saved whether or not its state was changed.
        DefaultService.getProcessManagementService().save(plan);
        //Получаем основную каппу  и начинаем ее заполнять
        Capa selectedCapa = surrogate.getSelectedCapa();
        // The selected capa is optional, and the two lists below are processed even when it is
        // null.
        if (selectedCapa != null) {
          // Основной адаптер
          activateCapa(selectedCapa);
          DefaultService.getProcessManagementService().save(selectedCapa);
          logger.debug("Enable capa element and save {} ", selectedCapa);
          //отправляем уведомление
          DefaultService.getNotificationService().capaEnabled(selectedCapa);
        }
        // Дополнительная сгенерированные каппа
        for (Capa capa : surrogate.getAdditionallyCreatedCapa()) {
          // Each additionally created capa is activated, saved and notified the same way as the
          // selected one.
          activateCapa(capa);
          DefaultService.getProcessManagementService().save(capa);
          logger.debug("Enable capa element and save {} ", capa);
          DefaultService.getNotificationService().capaEnabled(capa);
        }
        // Если режим "несколько"
        for (Capa capa : surrogate.getSelectedCapas()) {
          activateCapa(capa);
          DefaultService.getProcessManagementService().save(capa);
          logger.debug("Enable capa element and save {} ", capa);
          DefaultService.getNotificationService().capaEnabled(capa);
        }
      } else {
        // Without a surrogate, a missing plan leaves nothing to activate.
        if (plan != null) {
          // меняем статус и отдаем задание на сохранение
          if (updateCapaPlanState) {
            logger.debug("Plan is not null");
            plan.setCapaPlanState(CapaPlanState.IN_PROGRESS);
            plan.setApprovalDate(new Date());
            // Here the plan is saved only when its state is changed.
            DefaultService.getProcessManagementService().save(plan);
          }
          logger.debug("Set plan to progress and save");
          if (!plan.getCapaElements().isEmpty()) {
            // Each capa element goes through processCapa, which also activates its predecessors.
            plan.getCapaElements().forEach(this::processCapa);
          }
        }
      }
    } catch (Exception e) {
      logger.error("Exception in enable all CAPA", e);
    }
  }

  private void processCapa(Capa capa) {
    activateCapa(capa);
    // Capas that should be finished before this one are activated too, while the save below is
    // called for this capa only.
    capa.getShouldBeFinishedBefore().forEach(this::activateCapa);
    DefaultService.getProcessManagementService().save(capa);
    logger.debug("Enable capa element and save {} ", capa);
    DefaultService.getNotificationService().capaEnabled(capa);
  }


  /**
   * Marks the capa active, moves OPEN to APPROVED and REQUEST_NULL to NULLED, and leaves other
   * states alone. For example, an APPROVED capa only becomes active.
   */
  private void activateCapa(Capa capa) {
    capa.setActive(true);
    if (capa.getCapaState() == CapaState.OPEN) {
      capa.setCapaState(CapaState.APPROVED);
    } else if (capa.getCapaState() == CapaState.REQUEST_NULL) {
      capa.setCapaState(CapaState.NULLED);
    }
  }
}
