/*
 * Captures the console output while a process starts whose user task has two create listeners, the
 * ready-to-execute one and the creator-assignment one. It then stops the process and checks that
 * the captured text contains "Task[", the task key followed by a newline, and the user's string
 * form followed by a newline.
 */
package ru.od.bpmn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

class TaskListenersTest {

    @Test
    void listenersOfBlockPrintTaskKeyAndUsers() {
        Division division = OdgTestSupport.division("listened");
        MasterUser user = OdgTestSupport.user("listener" + System.nanoTime());
        String key = "division_" + division.getId();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush writes each println into the buffer at once.
        System.setOut(new PrintStream(printed, true));
        ProcessInstance processInstance;
        try {
            processInstance = OdgTestSupport.start(OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id).startEvent()
                    .userTask(key).camundaTaskListenerClass("create", TaskReadyToExecuteListener.class.getName())
                    .camundaTaskListenerClass("create", ProcessCreatorAssignmentHandler.class.getName()).endEvent().done(),
                    division), Map.of(), p -> { });
        } finally {
            // Restores the real console even when start throws.
            System.setOut(out);
        }
        // Stops the process that is left waiting in its user task.
        DefaultService.getProcessManagementService().stopProcessInstance(processInstance);
        String text = printed.toString();
        assertTrue(text.contains("Task["), text);
        assertTrue(text.contains(key + "\n") && text.contains(user + "\n"), text);
    }
}
