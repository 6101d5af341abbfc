package ru.od.odg_assist.resource_type_process_ui.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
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
     * state (complete, in work, waiting) and each of its results as "point: value". The text is
     * written in the platform charset (the caller decodes it so). The stream is flushed, not
     * closed.
     */
    public static void writeProcessToStream(Long id, OutputStream out, Class<?> caller) throws Exception {
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(id);
        if (processInstance == null) {
            throw new IllegalArgumentException("No process instance with id " + id);
        }
        logger.debug("Report of process {} for {}", id, caller == null ? null : caller.getName());
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, Charset.defaultCharset()));
        writer.println("Процесс: " + processInstance.getId());
        writer.println("Шаблон: " + processInstance.getTemplate());
        writer.println("Номер серии: " + (processInstance.getBatchNumber() == null ? "" : processInstance.getBatchNumber()));
        writer.println("Состояние: " + processInstance.getState());

        List<DivisionTask> tasks = new ArrayList<>(processInstance.getTasks());
        tasks.sort(Comparator.comparing(DivisionTask::getId, Comparator.nullsLast(Comparator.naturalOrder())));
        for (DivisionTask task : tasks) {
            writer.println();
            String name = task.getDivision() == null ? "" : task.getDivision().getName();
            writer.println("Блок: " + name + " - " + taskState(task));
            for (DesktopSweepPointV2 result : task.getTaskResults()) {
                String point = result.getParentPoint() == null ? "" : result.getParentPoint().getName();
                String value = result.getStringValueRepresentation();
                writer.println(point + ": " + (value == null ? "" : value));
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
