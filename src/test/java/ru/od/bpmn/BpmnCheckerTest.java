/*
 * Tests BpmnChecker, which takes a BPMN file path and a division list and returns BPMN XML from
 * getAbsentDivisionIds. In that XML each division has a user task with id division_<divisionId>.
 * Each test writes or omits a template in a JUnit temp directory, parses the returned string with
 * the Camunda model API, and checks user tasks, names, diagram shapes and untouched elements. The
 * three shared divisions, Lab, QA and Store with ids 1 to 3, are either all in the template,
 * partly in it, or the file is absent and a diagram the engine can deploy must be drawn.
 */
package ru.od.bpmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.selreria.odgassist.model.Division;

class BpmnCheckerTest {
    @TempDir
    Path dir;

    private final List<Division> divisions = List.of(division(1L, "Lab"), division(2L, "QA"), division(3L, "Store"));

    private static Division division(Long id, String name) {
        Division division = new Division();
        division.setId(id);
        division.setName(name);
        return division;
    }

    private static BpmnModelInstance parse(String xml) {
        return Bpmn.readModelFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Start, Lab block, a service task, QA block, optionally the Store block, then end; ids are
     * fixed so tests can look them up, and without the third block division_3 is the one the
     * checker must add.
     */
    private Path writeTemplate(boolean withThird) throws Exception {
        var builder = Bpmn.createExecutableProcess("process_7").startEvent("start")
                .userTask("division_1").name("Lab").serviceTask("mail").camundaClass("x.Mail")
                .userTask("division_2").name("QA");
        BpmnModelInstance model = (withThird ? builder.userTask("division_3").name("Store") : builder)
                .endEvent("end").done();
        Path file = dir.resolve("template.bpmn");
        Files.writeString(file, Bpmn.convertToString(model));
        return file;
    }

    @Test
    void addsTheMissingDivisionAndKeepsTheFile() throws Exception {
        Path file = writeTemplate(false);
        // The third constructor argument is null in every test here.
        BpmnModelInstance result = parse(new BpmnChecker(file.toString(), divisions, null).getAbsentDivisionIds());
        for (String id : List.of("division_1", "division_2", "division_3")) {
            assertInstanceOf(UserTask.class, result.getModelElementById(id), id);
        }
        assertEquals("Store", ((UserTask) result.getModelElementById("division_3")).getName());
        assertEquals(3, result.getModelElementsByType(UserTask.class).size());
        // division_3_di shows the added block also gets a diagram shape, not only a process
        // element.
        assertInstanceOf(BpmnShape.class, result.getModelElementById("division_3_di"));
        for (String id : List.of("process_7", "start", "mail", "end")) {
            assertNotNull(result.getModelElementById(id), id);
        }
        // Worked count: the shapes of the written file plus one for division_3, so no existing
        // shape was dropped or doubled.
        assertEquals(parse(Files.readString(file)).getModelElementsByType(BpmnShape.class).size() + 1,
                result.getModelElementsByType(BpmnShape.class).size());
    }

    @Test
    void returnsTheFileTextWhenNothingIsMissing() throws Exception {
        Path file = writeTemplate(true);
        // Expected text is the file's own lines joined with CRLF and no trailing line break, so a
        // complete template must come back unchanged apart from line ends.
        String expected = String.join("\r\n", Files.readAllLines(file, StandardCharsets.UTF_8));
        assertEquals(expected, new BpmnChecker(file.toString(), divisions, null).getAbsentDivisionIds());
    }

    @Test
    void drawsADeployableDiagramWhenTheFileIsMissing() {
        String xml = new BpmnChecker(dir.resolve("absent.bpmn").toString(), divisions, null).getAbsentDivisionIds();
        BpmnModelInstance model = parse(xml);
        assertEquals(3, model.getModelElementsByType(UserTask.class).size());
        assertEquals("Lab", ((UserTask) model.getModelElementById("division_1")).getName());
        // Five shapes for three user tasks means two drawn elements besides the division blocks.
        assertEquals(5, model.getModelElementsByType(BpmnShape.class).size());
        // Deploying on the shared test engine proves the generated XML is executable, not just
        // parseable: the deployment must hold exactly one process definition.
        RepositoryService repository = OdgTestSupport.engine().getProcessEngine().getRepositoryService();
        String deployment = repository.createDeployment().addString("new.bpmn", xml).deploy().getId();
        assertEquals(1, repository.createProcessDefinitionQuery().deploymentId(deployment).count());
    }
}
