/*
 * Checks steps that start a child process, report whether another process has ended, and stop
 * running children. A plain start-to-end template serves as child or target. The shared process
 * and result services save surrogates and mixtures and read back the instances the steps create.
 * Several start variables hold the names of other variables rather than values, and each test sets
 * up both the pointer and the value it points to.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.bpmn.OdgTestSupport.delegateTemplate;
import static ru.od.bpmn.OdgTestSupport.division;
import static ru.od.bpmn.OdgTestSupport.point;
import static ru.od.bpmn.OdgTestSupport.result;
import static ru.od.bpmn.OdgTestSupport.start;
import static ru.od.bpmn.OdgTestSupport.task;
import static ru.od.bpmn.OdgTestSupport.variable;

import java.util.List;
import java.util.Map;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;

import ru.od.bpmn.OdgTestSupport;
import ru.od.print_control.entity.Mixture;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.service.ResultManagementService;

class ProcessStartAndStopTasksTest {
    private final ProcessManagementService processes = DefaultService.getProcessManagementService();
    private final ResultManagementService results = DefaultService.getResultManagementService();

    private static ProcessTemplate plainTemplate(Division division) {
        // A start event goes straight to an end event, and the template is tied to the division so
        // the process has a task for it.
        return OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id).startEvent().endEvent().done(), division);
    }

    @Test
    void startsTemplateFoundByNameAsChildWithSurrogateAndCopiedBlock() {
        Division division = division("copied");
        Point value = point(division, PointType.FLOAT, "value");
        Point mixturePoint = point(division, PointType.MIXTURE_SELECTION, "mixture");
        ProcessTemplate childTemplate = plainTemplate(division);
        childTemplate.setName("child" + System.nanoTime());
        DesktopSweepMixture mixture = new DesktopSweepMixture();
        mixture.setMixture(new Mixture());
        results.save(mixture);
        SurrogateCapaPlanAdapter surrogate = new SurrogateCapaPlanAdapter();
        // parameter_of_process_name_text names the variable that holds the child template's name,
        // and uid_complete_parameter names the variable that receives the child's id;
        // id_to_copy_to_sub is the division whose results are copied.
        ProcessInstance parent = start(delegateTemplate(NewProcessStarter.class, division), Map.of(
                "parameter_of_process_name_text", "template_name", "template_name", childTemplate.getName(),
                "copySurrogate", "true", "uid_complete_parameter", "child_id", "start_as_sub_process", "true",
                "id_to_copy_to_sub", "" + division.getId()), p -> {
            p.setBatchNumber("B7");
            // The surrogate points at the parent, so the one found for the child is expected to be
            // a separate record.
            surrogate.setTargetProcessInstance(p);
            processes.save(surrogate);
            result(task(p, division), value, r -> r.setDoubleValue(1.5));
            result(task(p, division), mixturePoint, r -> r.setMixtureDataId(mixture.getId()));
        });

        // The child id comes back as a Long under the variable named by uid_complete_parameter.
        ProcessInstance child = processes.getById((Long) variable(parent, "child_id"));
        assertSame(childTemplate, child.getTemplate());
        // The child's batch number is built from the parent's B7.
        assertEquals("Из B7 template", child.getBatchNumber());
        assertSame(parent, child.getSourceProcessInstance());
        assertEquals("true", child.getPassingParameters().get("copySurrogate"));
        assertTrue(child.getHasParent() && parent.getChildInstances().contains(child));
        // The child gets a new surrogate record, while the original one stays on the parent.
        assertNotEquals(surrogate.getId(), processes.findSurrogateCapaPlanByProcessInstance(child).getId());
        assertSame(parent, surrogate.getTargetProcessInstance());
        List<DesktopSweepPointV2> copies = task(child, division).getTaskResults();
        // The copies keep the order and the parent points of the source results.
        assertEquals(List.of(value, mixturePoint), copies.stream().map(DesktopSweepPointV2::getParentPoint).toList());
        assertEquals(1.5, copies.get(0).getDoubleValue());
        DesktopSweepPointV2 mixtureCopy = copies.get(1);
        // The mixture result gets its own mixture data record, yet that record shares the same
        // Mixture entity.
        assertNotEquals(mixture.getId(), mixtureCopy.getMixtureDataId());
        assertSame(mixture.getMixture(), results.findByDesktopSweepPoint(mixtureCopy).getMixture());
    }

    @Test
    void reportsWhetherProcessIsStoppedAndThrowsItsResult() {
        Division division = division("thrown");
        Point point = point(division, PointType.FLOAT, "thrown"), empty = point(division, PointType.FLOAT, "empty");
        // The target runs a plain template; its stopped state comes from the stop call below.
        ProcessInstance target = start(plainTemplate(division), Map.of(), p -> { });
        result(task(target, division), point, r -> r.setDoubleValue(3.7));
        // This result is stored with no value set.
        result(task(target, division), empty, r -> { });
        ProcessTemplate waiting = delegateTemplate(WaitForProcessComplete.class);
        // target_id holds the id as a Long, while parameter_to_throw holds the point id as a
        // string.
        Map<String, Object> variables = Map.of("uid_complete_parameter", "target_id", "target_id", target.getId(),
                "parameter_to_throw", "" + point.getId());

        // This process starts before the target is stopped, so the step reports the target as not
        // finished.
        ProcessInstance running = start(waiting, variables, p -> { });
        processes.stopProcessInstance(target);
        ProcessInstance stopped = start(waiting, variables, p -> { });
        ProcessInstance withoutValue = start(waiting, Map.of("uid_complete_parameter", "target_id", "target_id", target.getId(),
                "parameter_to_throw", "" + empty.getId()), p -> { });

        assertEquals("not_finished", variable(running, "process_finished_"));
        assertEquals("finished", variable(stopped, "process_finished_"));
        // 3.7 arrives as 3L, so the value is cut to a whole number rather than rounded.
        assertEquals(3L, variable(stopped, "parameter_" + point.getId()));
        assertEquals("finished", variable(withoutValue, "process_finished_"));
        // A point without a value passes no variable, though the target still counts as finished.
        assertNull(variable(withoutValue, "parameter_" + empty.getId()));
    }

    @Test
    void stopsRunningChildren() {
        ProcessTemplate waitingTemplate = OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id).startEvent()
                .receiveTask().endEvent().done());
        List<ProcessInstance> children = List.of(start(waitingTemplate, Map.of(), p -> { }), start(waitingTemplate, Map.of(), p -> { }));
        // The children are put into the parent's child list, which is how the step reaches them.
        start(delegateTemplate(DropConditionOfProcessTemplate.class), Map.of(), p -> p.getChildInstances().addAll(children));
        for (ProcessInstance child : children) {
            assertEquals(ProcessState.STOP, child.getState());
            // The Camunda instance id is awaited rather than checked at once, so the test
            // tolerates it being cleared after the state is set.
            OdgTestSupport.await(() -> child.getCamundaProcessInstanceId() == null);
            assertTrue(OdgTestSupport.engine().getInstances(child.getId()).isEmpty());
        }
    }
}
