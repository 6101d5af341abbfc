/*
 * Checks the steps that move data between resource installations and process blocks. The run
 * helper links an installation to a new process and saves it before the caller's preparation adds
 * tasks and results. addTask adds a task for a division the template does not contain, serving as
 * the mirrored specified-division task. The variable maps pair installation field names with point
 * names, and every point name carries the tag so that lookups by name cannot meet points left by
 * other tests. The tests cover writing fields into blocks, writing newest results back, enabling
 * and disabling, check records, the current value and creating selection-block tasks.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.bpmn.OdgTestSupport.delegateTemplate;
import static ru.od.bpmn.OdgTestSupport.division;
import static ru.od.bpmn.OdgTestSupport.point;
import static ru.od.bpmn.OdgTestSupport.result;
import static ru.od.bpmn.OdgTestSupport.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.service.DefaultService;

class ResourceTest {
    /**
     * The tag is unique per test instance, since JUnit makes a new instance for each test method.
     */
    private final String tag = "#r" + System.nanoTime();

    @Test
    void setTaskWritesInstallationFieldsIntoOwnAndMirroredTasksAndChangeTaskReadsThemBack() {
        // The selection division is made a resource selection block below; the specified division
        // is reached through the installation's resource type and the task added in the callback.
        Division block = division("block"), specified = division("specified"), selection = division("selection");
        selection.setDivisionType(DivisionType.RESOURCE_SELECTION_BLOCK);
        // Both points share one name, so the set step writes the same field into the own block and
        // into the mirrored specified block.
        Point value = point(block, PointType.FLOAT, "value" + tag), mirrored = point(specified, PointType.FLOAT, "value" + tag);
        // The precisions differ, so the formatted value differs per block: 3.14159 gives 3.14 with
        // two places and 3.1 with one.
        value.setPrecision(2);
        mirrored.setPrecision(1);
        Point flag = point(block, PointType.FLAG, "flag" + tag), notes = point(block, PointType.TEXT, "notes" + tag);
        Point date = point(block, PointType.DATE, "date" + tag), instructions = point(block, PointType.TEXT, "instr" + tag);
        Point purityPoint = point(block, PointType.TEXT, "purity" + tag), creator = point(block, PointType.TEXT, "creator" + tag);
        point(block, PointType.FLOAT, "active" + tag);
        ResourceInstallation installation = installation(specified);
        Purity purity = new Purity();
        purity.setName("pure" + tag);
        DefaultService.getResourceManagementService().save(purity);
        installation.setPurity(purity);
        // The text is 300 characters long, more than the 256 that the block result keeps, as the
        // assertion below shows.
        installation.getResourceType().setInstructionsText("i".repeat(300));
        installation.setCurrentValue(3.14159);
        installation.setActiveMaterial(0.7);
        installation.setEnabled(true);
        installation.setNotes("fresh");
        // A fixed millisecond value lets the stored date be compared exactly.
        installation.setInstallationDate(new Date(86_400_000L));

        // The set step runs first, then the change step on the same process; the map keys are
        // installation fields and the values are the point names each field is written to.
        ProcessInstance process = run(delegateTemplate(List.of(ResourceParametersSetTask.class, ResourceParametersChangeTask.class),
                        block, selection),
                installation, Map.of("currentValue", "value" + tag, "enabled", "flag" + tag, "notes", "notes" + tag,
                        "installationDate", "date" + tag, "instructionsText", "instr" + tag, "purity", "purity" + tag,
                        "processCreator", "creator" + tag, "activeMaterial", "active" + tag),
                p -> addTask(p, specified));

        DivisionTask own = task(process, block);
        assertEquals("3.14", of(own, value).getSelectedFreeParameter());
        assertEquals("3.1", of(task(process, specified), mirrored).getSelectedFreeParameter());
        assertEquals(true, of(own, flag).getFlagValue());
        assertEquals("fresh", of(own, notes).getSelectedFreeParameter());
        assertEquals(new Date(86_400_000L), of(own, date).getDateValue());
        // Only the first 256 of the 300 characters reach the block.
        assertEquals("i".repeat(256), of(own, instructions).getSelectedFreeParameter());
        assertEquals("pure" + tag, of(own, purityPoint).getSelectedFreeParameter());
        // The creator field is written as the process creator's nickname.
        assertEquals(process.getProcessCreator().getNickName(), of(own, creator).getSelectedFreeParameter());
        // After the change step the installation still holds its original purity, full-precision
        // value and active material.
        assertSame(purity, installation.getPurity());
        assertEquals(3.14159, installation.getCurrentValue());
        assertEquals(0.7, installation.getActiveMaterial());
    }

    @Test
    void changeTaskWritesNewestResultsBackOntoInstallation() {
        Division block = division("block");
        Point notes = point(block, PointType.TEXT, "notes" + tag), value = point(block, PointType.TEXT, "value" + tag);
        Point purityPoint = point(block, PointType.TEXT, "purity" + tag), creator = point(block, PointType.TEXT, "creator" + tag);
        Point removal = point(block, PointType.DATE, "removal" + tag), actuality = point(block, PointType.DATE, "actual" + tag);
        Point active = point(block, PointType.TEXT, "active" + tag);
        Purity purity = new Purity();
        purity.setName("pure" + tag);
        DefaultService.getResourceManagementService().save(purity);
        MasterUser user = OdgTestSupport.user("login" + tag);
        ResourceInstallation installation = installation(null);
        installation.setEnabled(true);
        // An expiration is present so the actuality date can also be copied into its fixed date.
        installation.setExpiration(new Expiration());

        ProcessInstance process = run(delegateTemplate(ResourceParametersChangeTask.class, block), installation, Map.of("notes", "notes" + tag,
                "currentValue", "value" + tag, "purity", "purity" + tag, "processCreator", "creator" + tag,
                "removalDate", "removal" + tag, "actualityDate", "actual" + tag, "activeMaterial", "active" + tag), p -> {
                    DivisionTask t = task(p, block);
                    result(t, notes, r -> r.setSelectedFreeParameter("old"));
                    // There are two notes results, and the newer one, new, is the one written
                    // back.
                    result(t, notes, r -> r.setSelectedFreeParameter("new"));
                    // The text 7.5 is parsed into the numeric current value.
                    result(t, value, r -> r.setSelectedFreeParameter("7.5"));
                    result(t, purityPoint, r -> r.setSelectedFreeParameter("pure" + tag));
                    // The creator point holds a login, which the step resolves to that user and
                    // makes the process creator.
                    result(t, creator, r -> r.setSelectedFreeParameter("login" + tag));
                    // Setting a removal date also switches the enabled installation off, as
                    // asserted below.
                    result(t, removal, r -> r.setDateValue(new Date(1_000L)));
                    result(t, actuality, r -> r.setDateValue(new Date(2_000L)));
                    result(t, active, r -> r.setSelectedFreeParameter("2.5"));
                });

        assertEquals("new", installation.getNotes());
        assertEquals(7.5, installation.getCurrentValue());
        assertSame(purity, installation.getPurity());
        assertSame(user, process.getProcessCreator());
        assertEquals(new Date(1_000L), installation.getRemovalDate());
        assertFalse(installation.getEnabled());
        assertEquals(new Date(2_000L), installation.getActualityDate());
        assertEquals(new Date(2_000L), installation.getExpiration().getFixedDate());
        assertEquals(2.5, installation.getActiveMaterial());
        // No mapping for the water component is passed, so that field stays null.
        assertNull(installation.getWaterComponent());
    }

    @Test
    void enableAndDisableSetTheState() {
        // Each installation starts in the state opposite to the one its step sets.
        ResourceInstallation off = installation(null), on = installation(null);
        off.setEnabled(false);
        on.setEnabled(true);
        run(delegateTemplate(EnableResourceIntallation.class), off, Map.of(), p -> { });
        run(delegateTemplate(DisableResourceIntallation.class), on, Map.of(), p -> { });
        assertTrue(off.getEnabled());
        assertFalse(on.getEnabled());
    }

    @Test
    void checkIsCreditedToMakerOfNewestResult() {
        Division block = division("block");
        Point point = point(block, PointType.TEXT, "check" + tag);
        MasterUser first = OdgTestSupport.user("first" + tag), last = OdgTestSupport.user("last" + tag);
        ResourceInstallation installation = installation(null);
        run(delegateTemplate(ResourceAddCheckInformationToResourceInstallation.class, block), installation, Map.of(), p -> {
            result(task(p, block), point, r -> r.setMaker(first.getAccessedUser()));
            // There are two results by different makers, and the single check operation is
            // credited to the later one.
            result(task(p, block), point, r -> r.setMaker(last.getAccessedUser()));
        });

        List<ResourceOperation> operations = DefaultService.getResourceManagementService().getResourceOperations(installation);
        // Exactly one operation is recorded, so the earlier result does not add a check of its
        // own.
        assertEquals(1, operations.size());
        assertEquals(ResourceOperationType.DOUBLE_CHECK, operations.get(0).getResourceOperationType());
        assertSame(last.getAccessedUser(), operations.get(0).getFieldUser());
    }

    @Test
    void currentValueComesFromNewestResultOfMirroredTasks() {
        Division block = division("block"), specified = division("specified");
        Point value = point(specified, PointType.FLOAT, "value" + tag);
        ResourceInstallation installation = installation(specified);
        run(delegateTemplate(ChangeResourceInstallationCurrentValueTask.class, block), installation, Map.of("currentValue", "value" + tag), p -> {
            DivisionTask mirrored = addTask(p, specified);
            // The older result carries a double, the newer one text with a comma as decimal
            // separator; the newer text 12,5 becomes 12.5.
            result(mirrored, value, r -> r.setDoubleValue(3.0));
            result(mirrored, value, r -> r.setSelectedFreeParameter("12,5"));
        });

        assertEquals(12.5, installation.getCurrentValue());
    }

    @Test
    void selectionBlocksGetOneCompleteSpecifiedTaskAndItsInstallationsOnce() {
        Division first = division("selection"), second = division("selection"), specified = division("specified");
        first.setDivisionType(DivisionType.RESOURCE_SELECTION_BLOCK);
        second.setDivisionType(DivisionType.RESOURCE_SELECTION_BLOCK);
        // Two resource properties records are tied to the specified division before the step runs.
        for (int i = 0; i < 2; i++) {
            DivisionResourceProperties properties = new DivisionResourceProperties();
            properties.setDivision(specified);
            DefaultService.getDivisionManagementService().save(properties);
        }
        ProcessInstance process = run(delegateTemplate(CreateResourceSelectionBlockTasks.class, first, second), installation(specified),
                Map.of(), p -> { });

        // Two selection blocks share one specified division, yet only one task for it may be
        // created.
        List<DivisionTask> tasks = process.getTasks().stream().filter(t -> t.getDivision() == specified).toList();
        assertEquals(1, tasks.size());
        // The created specified-division task is marked complete.
        assertTrue(tasks.get(0).isComplete());
        // Two installations end up linked to the process for the specified division, even though
        // two selection blocks ran.
        assertEquals(2, DefaultService.getProcessManagementService()
                .getProcessInstanceResourceInstallations(process, specified).size());
    }

    /** An installation whose resource type names the specified division. */
    private static ResourceInstallation installation(Division specified) {
        // A null division is allowed and leaves the resource type without a specified division.
        ResourceInstallation installation = new ResourceInstallation();
        installation.setResourceType(new ResourceType());
        installation.getResourceType().setSpecifiedDivision(specified);
        return installation;
    }

    /** Runs the template in a new process that is both the child and the creating process of the installation. */
    private static ProcessInstance run(ProcessTemplate template, ResourceInstallation installation, Map<String, Object> variables,
                                       Consumer<ProcessInstance> prepare) {
        return OdgTestSupport.start(template, variables, p -> {
            // Linking and saving come before the caller's preparation, so the stored installation
            // already exists when that preparation adds tasks and results.
            installation.setChildProcessInstance(p);
            installation.setStartedCreationProcessInstance(p);
            DefaultService.getResourceManagementService().save(installation);
            prepare.accept(p);
        });
    }

    /** A task of a division outside the template, as CreateResourceSelectionBlockTasks adds one. */
    private static DivisionTask addTask(ProcessInstance process, Division division) {
        DivisionTask divisionTask = new DivisionTask();
        divisionTask.setDivision(division);
        divisionTask.setProcess(process);
        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
        // The task is also put into the process's task list, so filters over getTasks, such as the
        // one in the selection-block test, find it.
        process.getTasks().add(divisionTask);
        return divisionTask;
    }

    private static DesktopSweepPointV2 of(DivisionTask task, Point point) {
        // The point is matched by identity, and a NoSuchElementException fails the test when the
        // block has no result for it.
        return task.getTaskResults().stream().filter(r -> r.getParentPoint() == point).findFirst().orElseThrow();
    }
}
