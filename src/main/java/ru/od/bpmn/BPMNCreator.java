package ru.od.bpmn;

import java.util.List;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.builder.AbstractFlowNodeBuilder;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Draws BPMN diagrams for divisions: one user task "division_&lt;divisionId&gt;" per division.
 * {@link #create()} builds a new executable process (start, the tasks in a row, end);
 * {@link #initByExistsModel} + {@link #updateDiagramm()} add the tasks, each with a shape, to an
 * existing model (unconnected, to the right of everything already drawn).
 * {@link #getResult()} is the BPMN XML.
 */
public class BPMNCreator {
    private static final Logger logger = LoggerFactory.getLogger(BPMNCreator.class);
    private static final double TASK_WIDTH = 100;
    private static final double TASK_HEIGHT = 80;
    private static final double GAP = 50;

    private final List<Division> divisions;
    private BpmnModelInstance model;

    /** The process instance is not read: its callers hand in an empty one. */
    public BPMNCreator(List<Division> divisions, ProcessInstance processInstance) {
        this.divisions = divisions;
    }

    /** Builds a new executable process; the fluent builder also lays out the diagram shapes. */
    public void create() {
        AbstractFlowNodeBuilder<?, ?> builder = Bpmn.createExecutableProcess("process_new").startEvent("start");
        for (Division division : divisions) {
            builder = builder.userTask("division_" + division.getId()).name(division.getName());
        }
        model = builder.endEvent("end").done();
        logger.info("New bpmn drawn for {} divisions", divisions.size());
    }

    public void initByExistsModel(BpmnModelInstance modelInstance) {
        this.model = modelInstance;
    }

    /** Adds a user task with a shape for every division to the first process of the model. */
    public void updateDiagramm() {
        Process process = model.getModelElementsByType(Process.class).iterator().next();
        BpmnPlane plane = planeOf(process);
        double x = GAP;
        double y = GAP;
        for (BpmnShape existing : plane.getChildElementsByType(BpmnShape.class)) {
            Bounds bounds = existing.getBounds();
            x = Math.max(x, bounds.getX() + bounds.getWidth() + GAP);
            y = Math.max(y, bounds.getY());
        }
        for (Division division : divisions) {
            String id = "division_" + division.getId();
            if (model.getModelElementById(id) != null) {
                continue;
            }
            UserTask task = model.newInstance(UserTask.class, id);
            task.setName(division.getName());
            process.addChildElement(task);
            BpmnShape shape = model.newInstance(BpmnShape.class, id + "_di");
            shape.setBpmnElement(task);
            Bounds bounds = model.newInstance(Bounds.class);
            bounds.setX(x);
            bounds.setY(y);
            bounds.setWidth(TASK_WIDTH);
            bounds.setHeight(TASK_HEIGHT);
            shape.setBounds(bounds);
            plane.addChildElement(shape);
            x += TASK_WIDTH + GAP;
            logger.info("Task {} added to process {}", id, process.getId());
        }
    }

    /** The BPMN XML of the model. */
    public String getResult() {
        return Bpmn.convertToString(model);
    }

    private BpmnPlane planeOf(Process process) {
        for (BpmnDiagram diagram : model.getModelElementsByType(BpmnDiagram.class)) {
            if (diagram.getBpmnPlane() != null) {
                return diagram.getBpmnPlane();
            }
        }
        BpmnDiagram diagram = model.newInstance(BpmnDiagram.class);
        BpmnPlane plane = model.newInstance(BpmnPlane.class);
        plane.setBpmnElement(process);
        diagram.setBpmnPlane(plane);
        model.getDefinitions().addChildElement(diagram);
        return plane;
    }
}
