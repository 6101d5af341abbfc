/*
 * Runs single delegate steps against data prepared in the start callback and checks what each step
 * leaves on the process or its blocks. Each test builds divisions and points through
 * OdgTestSupport and starts a template whose delegates are the classes under test. The callback
 * adds results, owners or created templates before the steps run. The tests cover enabling created
 * templates, counting business keys, series numbers, block completion, passing ownership and
 * splitting multi-selections into new blocks.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.bpmn.OdgTestSupport.delegateTemplate;
import static ru.od.bpmn.OdgTestSupport.division;
import static ru.od.bpmn.OdgTestSupport.point;
import static ru.od.bpmn.OdgTestSupport.result;
import static ru.od.bpmn.OdgTestSupport.start;
import static ru.od.bpmn.OdgTestSupport.task;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.od.bpmn.OdgTestSupport;
import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

class ProcessDataTasksTest {

    @Test
    void enablesTemplatesCreatedByBlocks() {
        Division division = division("templates");
        ProcessTemplate created = new ProcessTemplate();
        created.setName("created");
        DefaultService.getProcessManagementService().saveProcessTemplate(created);
        // The template reaches the step through the task's created-template list, which the
        // callback fills before the step runs.
        start(delegateTemplate(EnableAllProcessTemplatesCreated.class, division), Map.of(),
                p -> task(p, division).getCreatedProcessTemplates().add(created));
        assertTrue(created.isCanBeUsed());
    }

    @Test
    void businessKeyCountsOnWithinTemplateAndYearAndKeepsExistingKey() {
        ProcessTemplate template = delegateTemplate(UniversalBusinessKey.class);
        // The remainder is taken before concatenation, so the year is cut to its last two digits
        // before it is wrapped as /yy|.
        String year = "/" + Calendar.getInstance().get(Calendar.YEAR) % 100 + "|";
        // The first process comes with a key already set, which the step keeps; the second process
        // counts on from that key.
        ProcessInstance first = start(template, Map.of(), p -> p.setBatchNumber("|7" + year));
        ProcessInstance second = start(template, Map.of(), p -> { });
        assertEquals("|7" + year, first.getBatchNumber());
        // With |7 already taken in this template and year, the next process gets |8.
        assertEquals("|8" + year, second.getBatchNumber());
    }

    @Test
    void seriesNumberIsNewestSeriesResultAndMixture() {
        Division division = division("series");
        Point series = point(division, PointType.TEXT, "series,");
        Point mixturePoint = point(division, PointType.MIXTURE_SELECTION, "mixture");
        DesktopSweepMixture mixture = new DesktopSweepMixture();
        mixture.setMixture(new Mixture());
        mixture.getMixture().setName("M-1");
        // The mixture record is saved first so its generated id can be stored on the result.
        DefaultService.getResultManagementService().save(mixture);
        ProcessInstance processInstance = start(delegateTemplate(SeriesNumberReset.class, division), Map.of(), p -> {
            result(task(p, division), series, r -> r.setSelectedFreeParameter("S-1"));
            // Of the two series results the later one, S-2, is used, and the mixture's name M-1
            // follows after a space, giving S-2 M-1.
            result(task(p, division), series, r -> r.setSelectedFreeParameter("S-2"));
            result(task(p, division), mixturePoint, r -> r.setMixtureDataId(mixture.getId()));
        });
        assertEquals("S-2 M-1", processInstance.getBatchNumber());
    }

    @Test
    void completesBlocksWhoseObligatoryPointsHaveResults() {
        Division filled = division("filled");
        Point obligatory = point(filled, PointType.TEXT, "obligatory");
        // The optional and stashed points get no results, yet they do not keep the block open.
        point(filled, PointType.TEXT, "optional").setOptionalToFill(true);
        point(filled, PointType.TEXT, "stashed").setStashed(true);
        Division empty = division("empty");
        // The second block has an obligatory point with no result, so it must stay incomplete.
        point(empty, PointType.TEXT, "missing");
        ProcessInstance processInstance = start(delegateTemplate(FinishAllBlocks.class, filled, empty), Map.of(),
                p -> result(task(p, filled), obligatory, r -> r.setSelectedFreeParameter("done")));
        assertTrue(task(processInstance, filled).isComplete());
        assertFalse(task(processInstance, empty).isComplete());
    }

    @Test
    void makerOfBlockResultBecomesCreatorAndSoleOwner() {
        Division division = division("owner");
        Point point = point(division, PointType.TEXT, "owner");
        MasterUser maker = OdgTestSupport.user("maker" + System.nanoTime());
        // The division id is passed as a string variable naming the block whose result maker takes
        // over.
        ProcessInstance processInstance = start(delegateTemplate(ChangeOwnerToBlock.class, division),
                Map.of("source_user_block_division_id", "" + division.getId()), p -> {
                    // An existing owner is added first, so the assertion on owners shows that this
                    // owner is replaced and not kept alongside the maker.
                    p.getOwners().add(OdgTestSupport.user("owner" + System.nanoTime()));
                    result(task(p, division), point, r -> r.setMaker(maker.getAccessedUser()));
                });
        assertEquals(maker, processInstance.getProcessCreator());
        assertEquals(Set.of(maker), processInstance.getOwners());
    }

    @Test
    void splitsSelectedParametersIntoNewBlocksOnce() {
        Division source = division("source");
        Point from = point(source, PointType.MULTIPLE_SELECTION, "from");
        Division target = division("split");
        Point to = point(target, PointType.SINGLE_SELECTION, "to");
        List<ParameterStringParameters> parameters = List.of(new ParameterStringParameters("A"), new ParameterStringParameters("B"));
        parameters.forEach(DefaultService.getPointManagementService()::save);
        MasterUser maker = OdgTestSupport.user("splitter" + System.nanoTime());
        // Two splitter steps run in a row, so the test also checks that the second run does not
        // add a second pair of blocks.
        ProcessTemplate template = delegateTemplate(List.of(MultipleParameterSplitter.class, MultipleParameterSplitter.class), source, target);
        // The three variables give, as id strings, the source point, the target division and the
        // point that receives each split value.
        ProcessInstance processInstance = start(template, Map.of("parameter_from_id", "" + from.getId(),
                "division_id", "" + target.getId(), "parameter_to_id", "" + to.getId()), p -> result(task(p, source), from, r -> {
            r.setMaker(maker.getAccessedUser());
            r.getSelectedParameters().addAll(parameters);
        }));
        List<DivisionTask> created = task(processInstance, target).getCreatedDivisionTasks();
        // A and B give one new block each; four blocks would mean the second step split them
        // again.
        assertEquals(2, created.size());
        // Divisions and points are compared by identity, and each new block's first result must
        // belong to the single-selection point.
        assertTrue(created.stream().allMatch(t -> t.getDivision() == target && t.getTaskResults().get(0).getParentPoint() == to));
        // Across all new blocks the selected parameters are exactly A and B.
        assertEquals(Set.copyOf(parameters), created.stream().map(t -> t.getTaskResults().get(0).getSelectedParameters())
                .flatMap(Set::stream).collect(Collectors.toSet()));
    }
}
