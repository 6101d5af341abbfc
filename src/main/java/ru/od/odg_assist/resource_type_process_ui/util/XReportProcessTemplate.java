package ru.od.odg_assist.resource_type_process_ui.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Plain-text report of a process instance.
 */
public class XReportProcessTemplate {
    private static final Logger logger = LoggerFactory.getLogger(XReportProcessTemplate.class);

    private XReportProcessTemplate() {
    }

    /**
     * Writes the process's template, batch number and state, then each division task with its
     * state (complete, in work, waiting) and each of its results as "point: value", in the
     * platform charset (the caller decodes it so). The stream is flushed, not closed.
     */
    public static void writeProcessToStream(Long id, OutputStream out, Class<?> caller) throws Exception {
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(id);
        logger.debug("Report of process {} for {}", id, caller.getName());
        PrintWriter writer = new PrintWriter(out);
        writer.println("Процесс: " + processInstance.getId());
        writer.println("Шаблон: " + processInstance.getTemplate());
        writer.println("Номер серии: " + (processInstance.getBatchNumber() == null ? "" : processInstance.getBatchNumber()));
        writer.println("Состояние: " + processInstance.getState());

        List<DivisionTask> tasks = new ArrayList<>(processInstance.getTasks());
        tasks.sort(Comparator.comparing(DivisionTask::getId));
        for (DivisionTask task : tasks) {
            writer.println();
            writer.println("Блок: " + task.getDivision().getName() + " - " + taskState(task));
            for (DesktopSweepPointV2 result : task.getTaskResults()) {
                writer.println(result.getParentPoint().getName() + ": " + result.getStringValueRepresentation());
            }
        }
        writer.flush();
    }

    private static String taskState(DivisionTask task) {
        if (task.isComplete()) {
            return "завершен";
        }
        return Boolean.TRUE.equals(task.getCanBeRun()) ? "в работе" : "ожидает";
    }
}
