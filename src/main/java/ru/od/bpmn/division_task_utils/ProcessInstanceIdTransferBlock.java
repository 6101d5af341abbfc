/*
 * Writes the id of the current process instance, as text, into every tagged text point of every
 * task in that instance. For each task it picks the division's text points whose tags contain
 * put_process_id, stores a new result that holds the id and is linked to the process, adds that
 * result to the task's results, and then saves the task.
 */
package ru.od.bpmn.division_task_utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.task.OdgExternalTask;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Служебный блок копирования id экземпляра процесса.
 */
public class ProcessInstanceIdTransferBlock extends OdgExternalTask {

    private static final Logger logger = LoggerFactory.getLogger(ProcessInstanceIdTransferBlock.class);
    private final String put_process_id = "put_process_id";

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        long id = processInstance.getId();
        String value = String.valueOf(id);

        Set<DivisionTask> tasks = processInstance.getTasks();
        for (DivisionTask task : tasks) {
            // Points with null tags are filtered out before the tag check.
            List<Point> points = task.getDivision().getPoints().stream()
                    .filter(a -> a.getPointType() == PointType.TEXT)
                    .filter(a -> a.getTags() != null)
                    .filter(a -> a.getTags().contains(put_process_id))
                    .collect(Collectors.toList());

            for (Point point : points) {
                // A new result is made on every run, and existing results for the point are not
                // looked up, so repeated runs add further results.
                DesktopSweepPointV2 desktopSweepPointV2 = new DesktopSweepPointV2();
                desktopSweepPointV2.setParentPoint(point);
                desktopSweepPointV2.setSelectedFreeParameter(value);
                desktopSweepPointV2.setProcess(processInstance);
                DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);
                task.getTaskResults().add(desktopSweepPointV2);
            }
            DefaultService.getResultManagementService().save(task);
        }
    }

}
