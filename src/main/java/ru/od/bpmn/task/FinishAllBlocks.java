package ru.od.bpmn.task;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Marks a division task complete once every obligatory point of its division has a value, either
 * in the process or in the task results.
 */
public class FinishAllBlocks extends OdgExternalTask {

  @Override
  public void odgExecutionRoutine(DelegateExecution delegateExecution) {
    //проходим по задачам процессам подразделениям
    for (DivisionTask divisionTask : processInstance.getTasks()) {
      //получаем список всех точек
      //берем новую коллекцию потому что иначе невозможно будет удалять
      ArrayList<Point> obligatoryPoints = new ArrayList<>(divisionTask.getDivision().getPoints()
          .stream().filter(point -> !point.getStashed()) //только не приостановленные
          .filter(point -> !point.getOptionalToFill()) //нужно исключить те точки которые не являются обязательными для заполнения
          .collect(Collectors.toSet()));
      //удяляем те точки которые уже есть в процессе
      for (DesktopSweepPointV2 desktopSweepPointV2 : divisionTask.getProcess().getPoints()) {
        // remove drops one matching point, and values whose point is not in the list are ignored.
        obligatoryPoints.remove(desktopSweepPointV2.getParentPoint());
      }
      // удаляем те точки, которые угже есть в залитых команде результатах
      for (DesktopSweepPointV2 desktopSweepPointV2 : divisionTask.getTaskResults()) {
        obligatoryPoints.remove(desktopSweepPointV2.getParentPoint());
      }
      //если список пустой завершаем задачу подразделения
      if (obligatoryPoints.isEmpty()) {
        divisionTask.setComplete(true);
        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
      }
    }
  }
}
