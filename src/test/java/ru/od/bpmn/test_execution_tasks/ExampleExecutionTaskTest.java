/*
 * Checks that the example delegate prints a loaded-jar line, the process id on a line of its own,
 * and each variable name and value. It does this by capturing System.out while the process starts.
 */
package ru.od.bpmn.test_execution_tasks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.process.ProcessInstance;

class ExampleExecutionTaskTest {

    @Test
    void printsBusinessKeyAndVariables() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush sends each println into the buffer; the finally block restores the real stream
        // even if start throws.
        System.setOut(new PrintStream(printed, true));
        ProcessInstance processInstance;
        try {
            processInstance = OdgTestSupport.start(OdgTestSupport.delegateTemplate(ExampleExecutionTask.class),
                    Map.of("batch_colour", "amber"), p -> { });
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("loaded jar"), text);
        // The surrounding newlines make the id match a whole line, not part of a longer number.
        assertTrue(text.contains("\n" + processInstance.getId() + "\n"), text);
        assertTrue(text.contains("batch_colour\n") && text.contains("amber\n"), text);
    }
}
