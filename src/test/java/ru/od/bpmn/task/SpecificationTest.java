/*
 * Tests three specification delegates. Each test builds a template whose delegates run in division
 * t and stores specification versions that refer to divisions. It then starts a process and checks
 * which tasks or variables the process ends up with. The helper version stores a specification for
 * the template and then one numbered version with its division references. The helper divisions
 * turns a process into a sorted list of task division names, so expected lists can be written in a
 * fixed order.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.od.bpmn.OdgTestSupport.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;

class SpecificationTest {

    /** Version number n of a new specification of the template, referring to the divisions. */
    private static void version(ProcessTemplate template, Specification specification, int n, Division... divisions) {
        // The specification is saved first, so the version saved below refers to a stored
        // specification.
        specification.setProcessTemplate(template);
        DefaultService.getDivisionManagementService().save(specification);
        SpecificationVersion version = new SpecificationVersion();
        version.setSpecification(specification);
        version.setVersion(n);
        // The references are added to the version before it is saved; this helper never saves them
        // on their own.
        version.getDivisionReferences().addAll(references(divisions));
        DefaultService.getDivisionManagementService().save(version);
    }

    /**
     * Builds one new, unsaved reference per division, in argument order. No divisions gives an
     * empty list.
     */
    private static List<DivisionReferences> references(Division... divisions) {
        return List.of(divisions).stream().map(d -> {
            DivisionReferences reference = new DivisionReferences();
            reference.setDivision(d);
            return reference;
        }).collect(Collectors.toList());
    }

    private static List<String> divisions(ProcessInstance p) {
        // Sorting makes the comparison independent of task order. A division with two tasks would
        // appear twice, which is how duplicates would show.
        return p.getTasks().stream().map(t -> t.getDivision().getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void insertSpecificationBlocksAddsNewestVersionsDivisionsOnce() {
        // t is the block the delegates run in. old is referred to only by version 1, so its
        // absence shows that only the newest version counts.
        Division t = division("t"), s1 = division("s1"), s2 = division("s2"), old = division("old");
        Point mixturePoint = point(t, PointType.MIXTURE_SELECTION, "mixture");
        // The delegate is listed twice, so it runs twice; the assertions below then show that the
        // divisions are still added only once.
        ProcessTemplate template = delegateTemplate(List.of(InsertSpecificationBlocks.class, InsertSpecificationBlocks.class), t);
        Specification specification = new Specification();
        version(template, specification, 1, old);
        version(template, specification, 2, s1, s2);

        // With no mixture chosen, version 2 decides: s1 and s2 each get one task beside t, and old
        // gets none.
        assertEquals(List.of("s1", "s2", "t"), divisions(start(template, Map.of(), p -> { })));

        DesktopSweepMixture mixture = new DesktopSweepMixture();
        // The mixture refers to s2 alone.
        mixture.getDivisionReferences().addAll(references(s2));
        DefaultService.getResultManagementService().save(mixture);
        // The result at t's mixture point names the mixture by id, which narrows the added
        // divisions to s2.
        ProcessInstance mixed = start(template, Map.of(),
                p -> result(task(p, t), mixturePoint, r -> r.setMixtureDataId(mixture.getId())));
        assertEquals(List.of("s2", "t"), divisions(mixed));
    }

    @Test
    void insertSpecificationMultiBlocksAddsASetNamedAfterEachSelectedParameter() {
        Division t = division("t"), s1 = division("s1"), s2 = division("s2");
        // The point is a multiple selection; its selected parameters decide how many copies of
        // each specification division are made.
        Point selection = point(t, PointType.MULTIPLE_SELECTION, "points_selection,");
        ProcessTemplate template = delegateTemplate(InsertSpecificationMultiBlocks.class, t);
        version(template, new Specification(), 1, s1, s2);

        // Two parameters are selected, so each of the two specification divisions is expected
        // twice.
        ProcessInstance processInstance = start(template, Map.of(), p -> result(task(p, t), selection,
                r -> r.getSelectedParameters().addAll(List.of(new ParameterStringParameters("Цех 1"), new ParameterStringParameters("Цех 2")))));

        // Two divisions times two parameters give four tasks, each with the parameter as its
        // pseudoname. t has no pseudoname, so string concatenation yields "t null".
        assertEquals(List.of("s1 Цех 1", "s1 Цех 2", "s2 Цех 1", "s2 Цех 2", "t null"), processInstance.getTasks().stream()
                .map(x -> x.getDivision().getName() + " " + x.getPseudoname()).sorted().collect(Collectors.toList()));
    }

    @Test
    void waitSpecificationCompleteFromCompletionAndActionLevels() {
        Division t = division("t");
        Point level = point(t, PointType.FLOAT, "level");
        // The action levels 1.0 and 2.0 bound the accepted range: 1.5 lies inside it and 2.5 lies
        // above it.
        level.setLoActionLevel(1.0);
        level.setHiActionLevel(2.0);
        ProcessTemplate template = delegateTemplate(WaitSpecificationComplete.class, t);
        // The version refers to t itself, so t is the specification block whose completion and
        // results are judged.
        version(template, new Specification(), 1, t);

        ProcessInstance good = start(template, Map.of(), p -> {
            // The good run is complete with a value in range, so both positive flags are true. The
            // bad run is not complete and its value is out of range, so both negative flags are
            // true.
            task(p, t).setComplete(true);
            result(task(p, t), level, r -> r.setDoubleValue(1.5));
        });
        ProcessInstance bad = start(template, Map.of(), p -> result(task(p, t), level, r -> r.setDoubleValue(2.5)));

        assertEquals(List.of(true, true, false, false), flags(good));
        assertEquals(List.of(false, false, true, true), flags(bad));
    }

    /**
     * The flags are read in a fixed order: complete, accepted, non-complete, non-accepted.
     */
    private static List<Object> flags(ProcessInstance p) {
        return List.of(variable(p, "specifications_complete"), variable(p, "specifications_accepted"),
                variable(p, "specifications_non_complete"), variable(p, "specifications_non_accepted"));
    }
}
