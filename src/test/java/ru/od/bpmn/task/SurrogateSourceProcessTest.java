/*
 * Tests delegates that read the source process of a surrogate CAPA plan. Each test stores a source
 * process with source. It then starts a target process whose setup step, built by surrogateOf,
 * saves an adapter linking that source to the new process. The checks look at the users copied
 * into the target task or at the result copied into a named variable. Division ids reach the
 * delegates as string process variables built by ids.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.od.bpmn.OdgTestSupport.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

/** Delegates that take users or results from the source process of a surrogate CAPA plan. */
class SurrogateSourceProcessTest {

    /** A stored source process with one task of the division, given to the users. */
    private static ProcessInstance source(Division division, FieldUser... users) {
        ProcessInstance source = new ProcessInstance();
        // The task is linked to its process in both directions before the single update stores
        // them together.
        DivisionTask task = new DivisionTask();
        task.setDivision(division);
        task.setProcess(source);
        task.getAccessedUsers().addAll(List.of(users));
        source.getTasks().add(task);
        DefaultService.getProcessManagementService().update(source);
        return source;
    }

    private static Consumer<ProcessInstance> surrogateOf(ProcessInstance source) {
        // This lambda is passed to start as its setup step and receives the new process, which
        // becomes the adapter's target.
        return p -> {
            SurrogateCapaPlanAdapter adapter = new SurrogateCapaPlanAdapter();
            adapter.setSourceProcessInstance(source);
            adapter.setTargetProcessInstance(p);
            DefaultService.getProcessManagementService().save(adapter);
        };
    }

    private static Map<String, Object> ids(Division source, Division target) {
        // The ids are passed as strings: an id of 7 becomes "7".
        return Map.of("source_division_id", "" + source.getId(), "target_division_id", "" + target.getId());
    }

    private static FieldUser fieldUser() {
        // The nanoTime suffix gives each call a distinct user name.
        return user("engineer" + System.nanoTime()).getAccessedUser();
    }

    @Test
    void surrogateParentProcessUsersCopiesSourceBlockUsers() {
        Division setUp = division("set up"), target = division("target");
        FieldUser engineer = fieldUser();
        ProcessInstance processInstance = start(delegateTemplate(SurrogateCapaParentProcessUsers.class, target),
                ids(setUp, target), surrogateOf(source(setUp, engineer)));
        // Set equality requires exactly the source block's user, with no one else added.
        assertEquals(Set.of(engineer), task(processInstance, target).getAccessedUsers());
    }

    /** By division ids first: once divisions carry the tags, the tags decide. A missing task changes nothing. */
    @Test
    void divisionTaskAssignerCopiesUsersByDivisionIdsThenByTags() {
        Division setUp = division("set up"), target = division("target");
        FieldUser engineer = fieldUser();
        ProcessInstance byIds = start(delegateTemplate(DivisionTaskAssigner.class, target), ids(setUp, target),
                surrogateOf(source(setUp, engineer)));
        assertEquals(Set.of(engineer), task(byIds, target).getAccessedUsers());
        // The assigner also runs from a waiting template with no target block, and the signal
        // moves that process past its wait.
        signal(start(waitingTemplate(List.of(DivisionTaskAssigner.class)), ids(setUp, target), surrogateOf(source(setUp, engineer))));

        Division taggedSetUp = division("tagged set up"), taggedTarget = division("tagged target");
        // No ids are passed below (Map.of()), so only these tags can pair the source block with
        // the target block.
        taggedSetUp.setTags("responsible_engineer_set_up");
        taggedTarget.setTags("responsible_engineer_target");
        FieldUser other = fieldUser();
        ProcessInstance byTags = start(delegateTemplate(DivisionTaskAssigner.class, taggedTarget), Map.of(),
                surrogateOf(source(taggedSetUp, other)));
        assertEquals(Set.of(other), task(byTags, taggedTarget).getAccessedUsers());
        // The source task is in the untagged setUp division, so no tag matches and the target task
        // must keep its empty user set.
        ProcessInstance untaggedSource = start(waitingTemplate(List.of(DivisionTaskAssigner.class), taggedTarget), Map.of(),
                surrogateOf(source(setUp, other)));
        signal(untaggedSource);
        assertEquals(Set.of(), task(untaggedSource, taggedTarget).getAccessedUsers());
    }

    @Test
    void variableObtainerStoresSourceBlockResultInNamedVariable() {
        Division measure = division("measure");
        Point weight = point(measure, PointType.FLOAT, "weight");
        // The source process gets no users; only its result matters here.
        ProcessInstance source = source(measure);
        result(task(source, measure), weight, r -> r.setDoubleValue(4.2));
        // division_id and point_id select the source result, and parameter_to_set_name names the
        // variable it is stored in.
        ProcessInstance processInstance = start(delegateTemplate(SurrogateCapaParentProcessVariableObtainer.class),
                Map.of("division_id", "" + measure.getId(), "point_id", "" + weight.getId(),
                        "parameter_to_set_name", "source_weight"), surrogateOf(source));
        // The variable holds the whole result object, whose double value is the 4.2 set above.
        assertEquals(4.2, ((DesktopSweepPointV2) variable(processInstance, "source_weight")).getDoubleValue());
    }
}
