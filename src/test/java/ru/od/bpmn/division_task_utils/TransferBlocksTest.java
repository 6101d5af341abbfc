/*
 * Tests three delegates that fill results of a target division's points. The first writes the
 * process id into TEXT points tagged put_process_id. The second copies results named by copyTo
 * variables. The third copies tagged results from the tasks of the process that created a
 * resource. Each test runs the delegate through delegateTemplate, seeds source results in prepare,
 * and reads the target task's results right after start returns.
 */
package ru.od.bpmn.division_task_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.od.bpmn.OdgTestSupport.delegateTemplate;
import static ru.od.bpmn.OdgTestSupport.division;
import static ru.od.bpmn.OdgTestSupport.point;
import static ru.od.bpmn.OdgTestSupport.result;
import static ru.od.bpmn.OdgTestSupport.start;
import static ru.od.bpmn.OdgTestSupport.task;

import java.util.Map;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;

class TransferBlocksTest {

    private static DesktopSweepPointV2 resultOf(DivisionTask task, Point point) {
        // Matches the point by identity and throws when the task has no result for it.
        return task.getTaskResults().stream().filter(r -> r.getParentPoint() == point).findFirst().orElseThrow();
    }

    @Test
    void writesProcessIdIntoTaggedTextPoints() {
        Division division = division("id holder");
        Point point = point(division, PointType.TEXT, "put_process_id");
        ProcessInstance processInstance = start(delegateTemplate(ProcessInstanceIdTransferBlock.class, division), Map.of(), p -> { });
        // The id is expected as its decimal text, in the free parameter of the TEXT point.
        assertEquals("" + processInstance.getId(), resultOf(task(processInstance, division), point).getSelectedFreeParameter());
    }

    @Test
    void copiesResultsNamedInCopyToVariablesByPointType() {
        Division source = division("copy source");
        Point number = point(source, PointType.FLOAT, "number");
        Point selection = point(source, PointType.SINGLE_SELECTION, "selection");
        Division target = division("copy target");
        Point numberTo = point(target, PointType.FLOAT, "number to");
        Point text = point(target, PointType.TEXT, "text");
        // Each copyTo value is "<source point id>_<target point id>". With ids 10 and 12, for
        // example, "a_copyTo_1" holds "10_12". target_division names the block whose task receives
        // the copies.
        ProcessInstance processInstance = start(delegateTemplate(DivisionTaskResultTransferBlock.class, source, target),
                Map.of("target_division", "" + target.getId(), "a_copyTo_1", number.getId() + "_" + numberTo.getId(),
                        "b_copyTo_2", selection.getId() + "_" + text.getId()), p -> {
                    result(task(p, source), number, r -> r.setDoubleValue(2.5));
                    // A SINGLE_SELECTION result holds parameter "A", and the TEXT target expects
                    // that name as its free parameter, while the FLOAT value 2.5 stays a double.
                    result(task(p, source), selection, r -> r.getSelectedParameters().add(new ParameterStringParameters("A")));
                });
        assertEquals(2.5, resultOf(task(processInstance, target), numberTo).getDoubleValue());
        assertEquals("A", resultOf(task(processInstance, target), text).getSelectedFreeParameter());
    }

    @Test
    void copiesTaggedResultsOfMirroredTasksOfTheResourceCreatingProcess() {
        Division target = division("mirror target");
        Point to = point(target, PointType.FLOAT, "to");
        Point toTwin = point(target, PointType.FLOAT, "to twin");
        Division source = division("mirror source");
        // The tag "copyTo_<id>_" names the target point that should receive this source point's
        // value.
        Point from = point(source, PointType.FLOAT, "copyTo_" + to.getId() + "_");
        // a pair of divisions that mirror each other: each one's task is found through the other
        Division twin = division("twin");
        Division twinMirror = division("twin mirror");
        twin.setMirroredDivisionId(twinMirror.getId());
        twinMirror.setMirroredDivisionId(twin.getId());
        Point fromTwin = point(twin, PointType.FLOAT, "copyTo_" + toTwin.getId() + "_");
        // The creating process has only a start and an end event. It is used for the tasks of its
        // three divisions and the results seeded on them.
        ProcessInstance creating = start(OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id).startEvent().endEvent().done(),
                source, twin, twinMirror), Map.of(), p -> {
                    result(task(p, source), from, r -> r.setDoubleValue(4.5));
                    result(task(p, twin), fromTwin, r -> r.setDoubleValue(1.5));
                });
        // This installation marks creating as its child process, and its resource type's specified
        // division is the source division.
        ResourceInstallation creatingResource = new ResourceInstallation();
        creatingResource.setChildProcessInstance(creating);
        creatingResource.setResourceType(new ResourceType());
        creatingResource.getResourceType().setSpecifiedDivision(source);
        DefaultService.getResourceManagementService().save(creatingResource);
        ResourceInstallation installation = new ResourceInstallation();
        // The second installation records creating as the process that started the creation.
        // prepare links it as the child of the new process before Camunda runs the delegate.
        installation.setStartedCreationProcessInstance(creating);
        ProcessInstance processInstance = start(delegateTemplate(MirroredTasksResultTransferBlock.class, target),
                Map.of("target_division", "" + target.getId()), p -> {
                    installation.setChildProcessInstance(p);
                    DefaultService.getResourceManagementService().save(installation);
                });
        assertEquals(4.5, resultOf(task(processInstance, target), to).getDoubleValue());
        // The twin's value reaches the target as well, through the mirrored pair of divisions.
        assertEquals(1.5, resultOf(task(processInstance, target), toTwin).getDoubleValue());
    }
}
