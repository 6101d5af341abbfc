/*
 * Checks two steps that act on investigation data: collecting root causes into a
 * multiple-selection result, and starting deviation processes for alarm results. The ishikawa
 * helper saves a tree of Ishikawa elements from the bottom up, since nested calls save each child
 * before the parent that lists it. The deviation test first shows the step failing while no
 * template carries the expected name. It then names the template and reads back the description
 * results of the deviation processes started within the test's time window.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.od.bpmn.OdgTestSupport.*;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;

import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.investigations.FiveWhyElement;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

class RootCauseAndDeviationTest {

    /**
     * Builds an element with the given name and children, links it to the process and saves it;
     * arguments are evaluated first, so children are always saved before their parent.
     */
    private static IsikawaDataElementJson ishikawa(ProcessInstance processInstance, String name,
                                                   IsikawaDataElementJson... children) {
        IsikawaDataElementJson element = new IsikawaDataElementJson();
        element.setName(name);
        element.setProcessInstance(processInstance);
        element.getChildren().addAll(List.of(children));
        DefaultService.getProcessManagementService().save(element);
        return element;
    }

    @Test
    void createRootReasonsAddsFiveWhyTextsAndIshikawaPathsToRootCausesResult() {
        // The system user is fetched so its accessed user can be compared with the maker of the
        // written result.
        FieldUser system = systemUser().getAccessedUser();
        Division why = division("why"), causes = division("causes");
        // The block is marked as a five-why block, and its answer text becomes one root cause.
        why.setDivisionType(DivisionType.FIVE_WHY);
        Point answer = point(why, PointType.TEXT, "why");
        point(causes, PointType.MULTIPLE_SELECTION, "root_causes,");
        ProcessInstance processInstance = start(delegateTemplate(CreateRootReasonsAsPointParameters.class, why, causes),
                Map.of(), p -> {
                    DivisionTask whyTask = task(p, why);
                    result(whyTask, answer, r -> r.setSelectedFreeParameter("seal worn"));
                    // The five-why element is tied to the why task as its container.
                    FiveWhyElement element = new FiveWhyElement();
                    element.setContainer(whyTask);
                    DefaultService.getProcessManagementService().save(element);
                    // The tree is a root with two children, machine (which has bearing) and
                    // method.
                    ishikawa(p, "root", ishikawa(p, "machine", ishikawa(p, "bearing")), ishikawa(p, "method"));
                });
        DesktopSweepPointV2 result = task(processInstance, causes).getTaskResults().get(0);
        // The set holds the five-why answer and a single Ishikawa entry, ; machine; bearing,
        // method and the root do not appear.
        assertEquals(Set.of("seal worn", "; machine"),
                result.getSelectedParameters().stream().map(ParameterStringParameters::getName).collect(Collectors.toSet()));
        assertSame(system, result.getMaker());
    }

    /** Without a deviation template the step fails; a float result without a value is no deviation. */
    @Test
    void startDeviationStartsDeviationProcessPerAlarmResult() {
        // The call runs before the steps and its result is unused, so the system user exists when
        // they run.
        systemUser();
        Division deviationDivision = division("deviation");
        Point description = point(deviationDivision, PointType.TEXT, "description");
        ProcessTemplate deviation = template(id -> Bpmn.createExecutableProcess(id).startEvent().endEvent().done(),
                deviationDivision);
        Division line = division("line");
        Point temperature = point(line, PointType.FLOAT, "T"), check = point(line, PointType.SINGLE_SELECTION, "check");
        temperature.setDimensions("C");
        // Action levels run from 0 to 10 on an alarm point: 12.5 lies outside, while 10.0 sits on
        // the edge and yields no deviation.
        temperature.setHiActionLevel(10.0);
        temperature.setLoActionLevel(0.0);
        temperature.setAlarm(true);
        check.setAlarm(true);
        ParameterStringParameters leak = new ParameterStringParameters("leak");
        // Only leak carries the ALARM fault type; dust, added later, has none and yields no
        // deviation.
        leak.setLeadFaultType(FaultTypeEnum.ALARM);
        // The waiting template holds the process before the step, so signal() runs the step and
        // its failure reaches the test.
        ProcessInstance withoutDeviationTemplate = start(waitingTemplate(List.of(StartDeviation.class), line), Map.of(),
                p -> result(task(p, line), check, r -> r.getSelectedParameters().add(leak)));
        // No template has the deviation name yet, so the step throws.
        assertThrows(RuntimeException.class, () -> signal(withoutDeviationTemplate));
        // Naming the template lets the step find it on the next run.
        deviation.setName("Отклонение");
        // Marks the start of the window used to find the deviation processes started below.
        Date from = new Date();
        start(delegateTemplate(StartDeviation.class, line), Map.of(), p -> {
            // A result with no value is not a deviation.
            result(task(p, line), temperature, r -> { });
            result(task(p, line), temperature, r -> r.setDoubleValue(12.5));
            result(task(p, line), temperature, r -> r.setDoubleValue(10.0));
            result(task(p, line), check, r -> r.getSelectedParameters().addAll(List.of(leak, new ParameterStringParameters("dust"))));
        });
        // Collects the description results of deviation processes created since from, sorted so
        // the order they were created in does not matter.
        List<String> descriptions = DefaultService.getProcessManagementService()
                .getProcessInstanceByProcessTemplateAndCreationDateBetween(deviation, from, new Date()).stream()
                .flatMap(d -> d.getPoints().stream()).filter(r -> r.getParentPoint() == description)
                .map(DesktopSweepPointV2::getSelectedFreeParameter).sorted().toList();
        // There is one process per deviating result: the 12.5 C reading and the leak selection.
        assertEquals(List.of("Отклонение в параметре T значения 12.5 C", "Отклонение в параметре check значения leak"),
                descriptions);
    }
}
