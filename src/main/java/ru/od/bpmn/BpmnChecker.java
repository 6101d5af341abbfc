/*
 * Compares a BPMN file against a list of divisions and returns diagram XML that should contain a
 * task for each of them. The file is read twice: once as raw UTF-8 text and once as a Camunda
 * model. Every division id is collected, and each id is struck off when a task's id is "division_"
 * followed by that number. Divisions still left are handed to BPMNCreator, which extends the
 * parsed model. If none are left, or anything fails, the raw text is returned instead.
 */
package ru.od.bpmn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

public class BpmnChecker {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");// NON-NLS
    private static final Logger logger = LoggerFactory.getLogger(BpmnChecker.class);
    private final String checkedBpmnPath;
    private final List<Division> divisions;
    private final ProcessTemplate template;

    public BpmnChecker(String checkedBpmnPath, List<Division> divisions, ProcessTemplate processTemplate) {
        this.checkedBpmnPath = checkedBpmnPath;
        this.divisions = divisions;
        this.template = processTemplate;
    }

    /**
     * Returns diagram XML as a string, never the ids themselves. The result is the file text, a
     * diagram generated from scratch, or the parsed model extended with tasks for the unmatched
     * divisions.
     */
    public String getAbsentDivisionIds() {
        String initialFile;
        try {
            // readAllLines drops line endings, so the text is rebuilt with CRLF between lines and
            // no trailing newline.
            initialFile = Files.readAllLines(Paths.get(checkedBpmnPath), StandardCharsets.UTF_8).stream()
                    .collect(Collectors.joining("\r\n"));
        } catch (Exception e) {
            logger.error("Error during file read create new bpmn ", e);
            // On a read failure the fallback text is a full diagram generated for all divisions
            // with an empty ProcessInstance. The model parse below reads the same path; if that
            // parse also fails, this generated text is what the method returns.
            BPMNCreator bpmnCreator = new BPMNCreator(divisions, new ProcessInstance());
            bpmnCreator.create();
            initialFile = bpmnCreator.getResult().toString();
        }
        List<Long> list = new ArrayList<>();
        String changedResult;
        try {
            BpmnModelInstance modelInstance = Bpmn.readModelFromFile(new File(checkedBpmnPath));
            Collection<Process> processes = modelInstance.getDefinitions().getChildElementsByType(Process.class);
            // Starts with every division id; ids found in tasks are removed, leaving divisions
            // with no task in the diagram. Two divisions sharing an id put it in the list twice,
            // and one matching task removes only one copy.
            divisions.forEach(division -> {
                list.add(division.getId());
            });
            // Tasks are searched at three depths only: directly in the process, in its
            // subprocesses, and in subprocesses one level inside those. A matching task nested
            // deeper is not seen.
            for (Process process : processes) {
                System.out.println("+" + process.getId());
                for (SubProcess subProcess : process.getChildElementsByType(SubProcess.class)) {
                    System.out.println("++" + subProcess.getId());
                    Collection<Task> tasks =
                            subProcess.getChildElementsByType(Task.class);
                    tasks
                            .stream()
                            .filter(task1 -> task1.getId().startsWith("division_"))
                            .forEach(userTask -> {
                                System.out.println(userTask.getId());
                                // Long.parseLong gives a long that boxes to Long, so
                                // remove(Object) deletes the first equal id instead of treating
                                // the number as an index; "division_42" removes 42. A suffix that
                                // is not a number throws NumberFormatException, which the outer
                                // catch turns into returning initialFile.
                                list.remove(Long.parseLong(userTask.getId().replace("division_", "")));
                            });
                    for (SubProcess nestedSubProcess : subProcess.getChildElementsByType(SubProcess.class)) {
                        System.out.println("+++" + nestedSubProcess.getId());
                        Collection<Task> nestedTasks =
                                nestedSubProcess.getChildElementsByType(Task.class);
                        nestedTasks
                                .stream()
                                .filter(task1 -> task1.getId().startsWith("division_"))
                                .forEach(userTask -> {
                                    System.out.println(userTask.getId());
                                    list.remove(Long.parseLong(userTask.getId().replace("division_", "")));
                                });
                    }
                }
                Collection<Task> tasks =
                        process.getChildElementsByType(Task.class);
                tasks
                        .stream()
                        .filter(task1 -> task1.getId().startsWith("division_"))
                        .forEach(userTask -> {
                            list.remove(Long.parseLong(userTask.getId().replace("division_", "")));
                            System.out.println("---" + userTask.getId());
                        });
            }
            if (!list.isEmpty()) {
                // Only the unmatched divisions go to BPMNCreator, which is seeded with the parsed
                // model before updateDiagramm runs.
                BPMNCreator bpmnCreator = new BPMNCreator(divisions
                        .stream().filter(division -> list.contains(division.getId()))
                        .collect(Collectors.toList())
                        , new ProcessInstance());
                bpmnCreator.initByExistsModel(modelInstance);
                bpmnCreator.updateDiagramm();
                changedResult = bpmnCreator.getResult().toString();
            } else {
                changedResult = initialFile;
            }
        } catch (Exception e) {
            // Any failure in parsing or updating falls back to initialFile, so callers always get
            // a string and never see the exception.
            logger.error("Error during diagramm update", e);
            changedResult = initialFile;
        }
        return changedResult;
    }
}
