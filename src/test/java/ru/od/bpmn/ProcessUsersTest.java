/*
 * Tests how a block's task gets its users when the engine activates the block's user task, for the
 * directive written in that task's documentation. Each test builds a template through
 * OdgTestSupport, starts it, and passes a prepare callback that plants bosses, owners, tasks,
 * child or parent processes, plans or selections on the new process before the engine hands it to
 * Camunda. It then polls the history for division_active_<id> and compares the task's accessed
 * users with the expected set. All tests share the one engine and the DefaultService services, and
 * most names carry System.nanoTime so that rows from other tests cannot match.
 */
package ru.od.bpmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.bpmn.OdgTestSupport.await;
import static ru.od.bpmn.OdgTestSupport.division;
import static ru.od.bpmn.OdgTestSupport.task;
import static ru.od.bpmn.OdgTestSupport.user;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.builder.SubProcessBuilder;
import org.junit.jupiter.api.Test;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskTrigger;
import ru.selreria.odgassist.model.process.DivisionTaskTriggerType;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;

class ProcessUsersTest {
    /**
     * Saves and updates the tasks, processes, plans and triggers that the tests build by hand.
     */
    private final ProcessManagementService processes = DefaultService.getProcessManagementService();

    /** Runs start -> user task of the block (documentation = directive) -> end until the block is activated. */
    static ProcessInstance start(String directive, Division block, Map<String, Object> variables,
                                 Consumer<ProcessInstance> prepare, Division... others) {
        // The template's divisions are the block followed by the others, so task(p, other) can
        // find a task for a helper division such as the selection block. The user task id
        // "division_<id>" is what ties the BPMN node to the block.
        ProcessInstance processInstance = OdgTestSupport.start(OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id)
                .startEvent().userTask("division_" + block.getId()).documentation(directive).endEvent().done(),
                Stream.concat(Stream.of(block), Stream.of(others)).toArray(Division[]::new)), variables, prepare);
        // Polls for up to 30 s. Boolean.TRUE.equals also covers the null that variable returns
        // before the history holds the flag.
        await(() -> Boolean.TRUE.equals(OdgTestSupport.variable(processInstance, "division_active_" + block.getId())));
        return processInstance;
    }

    static Set<FieldUser> activate(String directive, Division block, Map<String, Object> variables,
                                   Consumer<ProcessInstance> prepare, Division... others) {
        // task throws if the process has no task of the block, so a wrong division fails the test
        // here.
        return task(start(directive, block, variables, prepare, others), block).getAccessedUsers();
    }

    /** The JSON of BpmTaskAssignmentProperties; the value lists in key order. */
    static String settings(String parameterName, Map<String, List<Object>> valueToUsers) throws Exception {
        // A HashMap is used so that a null parameterName is still written as a key in the JSON.
        Map<String, Object> settings = new HashMap<>();
        settings.put("parameterName", parameterName);
        // The TreeMap sorts the value keys, so for keys "A", "B" and "C" the list of "A" comes
        // first, and that is the list the null-parameter case expects.
        settings.put("valueToUsersMap", new TreeMap<>(valueToUsers));
        return new ObjectMapper().writeValueAsString(settings);
    }

    static Set<FieldUser> fieldUsers(MasterUser... users) {
        // Collects into a set, so the order and duplicates of the users do not affect the equality
        // checks.
        return Arrays.stream(users).map(MasterUser::getAccessedUser).collect(Collectors.toSet());
    }

    static MasterUserRole role(String name) {
        MasterUserRole role = new MasterUserRole();
        // The suffix makes each role name unique, and the directives below refer to the role by
        // this full name.
        role.setName(name + System.nanoTime());
        DefaultService.getMasterUserManagementService().save(role);
        return role;
    }

    @Test
    void creatorBossFromAssignationPropertyOrCreatorWithoutBoss() {
        Division block = division("boss");
        block.setAssignationProperty("$creator_boss");
        MasterUser boss1 = user("boss1");
        MasterUser boss2 = user("boss2");
        // The bosses are added to the creator's field user in prepare, before Camunda runs the
        // user task.
        assertEquals(fieldUsers(boss1, boss2), activate("$creator", block, Map.of(),
                p -> p.getProcessCreator().getAccessedUser().getBosses().addAll(List.of(boss1, boss2))));
        ProcessInstance noBoss = start("$creator", block, Map.of(), p -> { });
        assertEquals(fieldUsers(noBoss.getProcessCreator()), task(noBoss, block).getAccessedUsers());
    }

    @Test
    void parameterBasedUsersByIdOrNameOrFirstListWithoutParameter() throws Exception {
        MasterUser byId = user("byId");
        MasterUser byName = user("byName" + System.nanoTime());
        // "A" lists one user by id and one by nickname, "B" holds a user who must not be chosen,
        // and "C" names no existing user.
        Map<String, List<Object>> map = Map.of("A", List.of("" + byId.getId(), byName.getNickName()),
                "B", List.of("" + user("other").getId()), "C", List.of("nobody" + System.nanoTime()));
        // The value "A;C" selects two keys. The expected set holds only the users of "A", so "C",
        // which matches nobody, adds no one.
        assertEquals(fieldUsers(byId, byName), activate("$parameter_based_user_assignation" + settings("who", map),
                division("users"), Map.of("who", "A;C"), p -> { }));
        // With no parameter name and no variable, the expected users are those of the first list
        // in key order, "A".
        assertEquals(fieldUsers(byId, byName), activate("$parameter_based_user_assignation" + settings(null, map),
                division("users"), Map.of(), p -> { }));
    }

    @Test
    void roleAndFormulaRoleTakeUnblockedUsersByRoleOrSubRole() throws Exception {
        MasterUserRole engineer = role("Engineer");
        MasterUserRole chief = role("Chief");
        MasterUser plain = user("engineer");
        plain.setRole(engineer);
        MasterUser boss = user("chief");
        boss.setRole(chief);
        boss.getUserSubRolesList().add(engineer);
        MasterUser blocked = user("blocked");
        blocked.setRole(engineer);
        blocked.setBlocked(true);
        // The role directive should match both the user whose main role is Engineer and the chief
        // who has Engineer only as a sub-role.
        assertEquals(fieldUsers(plain, boss), activate("$parameter_based_role_assignation"
                + settings("r", Map.of("x", List.of(engineer.getName()))), division("roles"), Map.of("r", "x"), p -> { }));
        // The formula requires Engineer and not Chief, so the chief with the Engineer sub-role
        // drops out and only plain is left.
        assertEquals(fieldUsers(plain), activate("$parameter_based_formula_role_assignation" + settings("kind",
                Map.of("k", List.of("<{" + engineer.getName() + "}> && !<{" + chief.getName() + "}>"))),
                division("formula"), Map.of("kind", "k"), p -> { }));
    }

    @Test
    void ownerUserAndOwnerRoleAssignation() throws Exception {
        MasterUser byId = user("ownerId");
        MasterUser byName = user("ownerName" + System.nanoTime());
        Division block = division("owners");
        // a user already on the block keeps the assignation routine from running the directive again
        Consumer<ProcessInstance> withUser = p -> task(p, block).getAccessedUsers().add(user("worker").getAccessedUser());
        ProcessInstance users = start("$parameter_based_owner_user_assignation" + settings(null,
                Map.of("x", List.of("" + byId.getId(), byName.getNickName()))), block, Map.of(), withUser);
        // Owners are resolved from the "x" list, one by id and one by nickname.
        assertEquals(Set.of(byId, byName), users.getOwners());
        MasterUserRole role = role("Owner");
        byId.setRole(role);
        ProcessInstance roles = start("$parameter_based_owner_role_assignation" + settings(null, Map.of("x",
                List.of(role.getName()))), block, Map.of(), withUser.andThen(p -> p.getOwners().add(byName)));
        assertEquals(Set.of(byId), roles.getOwners());
    }

    @Test
    void sameTakesUsersFromThisChildSurrogateSourceOrParentProcess() {
        Division source = division("source");
        MasterUser worker = user("worker");
        // Adds a task of the source division with the worker to the given process and saves it.
        // The result is returned so the callers can link the new process elsewhere.
        Function<ProcessInstance, ProcessInstance> withSourceTask = p -> {
            DivisionTask done = new DivisionTask();
            done.setDivision(source);
            done.getAccessedUsers().add(worker.getAccessedUser());
            p.getTasks().add(done);
            processes.update(p);
            return p;
        };
        String same = "$same division_" + source.getId();
        // The first division listed has no task anywhere. The expected worker shows that the
        // directive goes on to the next listed division.
        String sameOfTwo = "$same division_" + division("absent").getId() + ",division_" + source.getId();
        // The method reference drops the Function's result so it can serve as the Consumer for
        // prepare.
        assertEquals(fieldUsers(worker), activate(same, division("same"), Map.of(), withSourceTask::apply));
        assertEquals(fieldUsers(worker), activate(sameOfTwo, division("same"), Map.of(),
                p -> p.getChildInstances().add(withSourceTask.apply(new ProcessInstance()))));
        assertEquals(fieldUsers(worker), activate(sameOfTwo, division("same"), Map.of(), p -> {
            SurrogateCapaPlanAdapter plan = new SurrogateCapaPlanAdapter();
            plan.setSourceProcessInstance(withSourceTask.apply(new ProcessInstance()));
            plan.setTargetProcessInstance(p);
            // The saved plan links a separate process that holds the source task, as source, to
            // this process, as target.
            processes.save(plan);
        }));
        assertEquals(fieldUsers(worker), activate(same, division("same"), Map.of(), p -> {
            // The process that holds the source task becomes this process's parent, with the
            // hasParent flag set to match.
            withSourceTask.apply(new ProcessInstance()).getChildInstances().add(p);
            p.setHasParent(true);
        }));
    }

    @Test
    void userParameterTakesUsersOfTheSelectionPlaceholder() {
        Division selection = division("selection");
        Point point = OdgTestSupport.point(selection, PointType.USER_SELECTION, "who");
        MasterUser first = user("first");
        MasterUser second = user("second");
        // selection is passed as an extra division so that its task exists for select. The
        // directive names the selection point by id.
        assertEquals(fieldUsers(first, second), activate("$user_parameter_" + point.getId(), division("selected"),
                Map.of(), p -> select(task(p, selection), point, first, second), selection));
    }

    void select(DivisionTask task, Point point, MasterUser... users) {
        // The placeholder task only carries the chosen users. The result of the point refers to it
        // through setPlaceHolderForUsers.
        DivisionTask holder = new DivisionTask();
        holder.getAccessedUsers().addAll(fieldUsers(users));
        processes.saveDivisionTask(holder);
        OdgTestSupport.result(task, point, r -> r.setPlaceHolderForUsers(holder));
    }

    void complete(DivisionTask task) {
        task.setComplete(true);
        processes.saveDivisionTask(task);
        // Marks the task complete and saves it before giving it to the engine, so the engine sees
        // a finished task and can move the process on.
        OdgTestSupport.engine().performNewElementToCamunda(task);
    }

    @Test
    void multiInstanceBlocksTakeAssigneeNextSelectedUserAndTheSourceOfTheirOwnExecution() {
        Division selection = division("selection");
        Point point = OdgTestSupport.point(selection, PointType.USER_SELECTION, "who");
        MasterUser first = user("a-first");
        MasterUser second = user("b-second");
        MasterUser assignee = user("assignee");
        MasterUser blocked = user("blockedAssignee");
        blocked.getAccessedUser().setBlocked(true);
        Division a = division("multi");
        Division b = division("sameExecution");
        Division c = division("childExecution");
        String same = "$same division_" + a.getId();
        // The assignee list holds a real user, the text "null" and a blocked user. The expected
        // sets contain only the first of these plus one selected user per instance.
        Function<String, BpmnModelInstance> model = id -> Bpmn.createExecutableProcess(id).startEvent().subProcess()
                .multiInstance().parallel().cardinality("2").<SubProcessBuilder>multiInstanceDone().embeddedSubProcess()
                .startEvent().userTask("division_" + a.getId()).documentation("$user_parameter_" + point.getId())
                .camundaAssignee(assignee.getAccessedUser().getId() + ", null," + blocked.getAccessedUser().getId())
                .userTask("division_" + b.getId()).documentation(same).subProcess().embeddedSubProcess().startEvent()
                .userTask("division_" + c.getId()).documentation(same).endEvent().subProcessDone().endEvent()
                .subProcessDone().endEvent().done();
        ProcessInstance p = OdgTestSupport.start(OdgTestSupport.template(model, a, b, c, selection), Map.of(),
                x -> select(task(x, selection), point, first, second));
        Set<FieldUser> firstUsers = fieldUsers(assignee, first);
        // Picks the task of the given division whose pseudoname is set and whose users are the
        // assignee plus first. This tells the first instance's tasks apart from the second's.
        Function<Division, DivisionTask> ofFirst = d -> p.getTasks().stream().filter(t -> t.getDivision() == d
                && t.getPseudoname() != null && t.getAccessedUsers().equals(firstUsers)).findFirst().orElse(null);
        // Waits until both instances' a tasks exist, one with first and one with second, so that a
        // was assigned once per instance.
        await(() -> ofFirst.apply(a) != null && p.getTasks().stream().anyMatch(t -> t.getDivision() == a
                && t.getAccessedUsers().equals(fieldUsers(assignee, second))));
        // Completing a's task only in the first instance moves that execution on to b.
        complete(ofFirst.apply(a));
        await(() -> ofFirst.apply(b) != null); // the source id kept on the same execution
        complete(ofFirst.apply(b));
        await(() -> ofFirst.apply(c) != null); // the nearest source id in the execution tree
    }

    @Test
    void assignedDivisionTasksGetDelegatesAndCapaTriggerActivatesCapas() {
        MasterUser holder = user("holder");
        MasterUser delegate = user("holderDelegate");
        holder.getAccessedUser().getDelegates().add(delegate.getAccessedUser());
        DivisionTask assigned = new DivisionTask();
        assigned.setDivision(division("assigned"));
        assigned.getAccessedUsers().add(holder.getAccessedUser());
        processes.saveDivisionTask(assigned);
        DivisionUserAssignment assignment = new DivisionUserAssignment();
        assignment.setAssignmentDivision(assigned.getDivision());
        Division block = division("assigning");
        block.getDivisionUserAssignments().add(assignment);
        Capa capa = new Capa();
        // The CAPA gets its own saved process, and capaTask lives in that process. This capaTask
        // is the task the trigger changes.
        capa.setProcessInstance(new ProcessInstance());
        processes.update(capa.getProcessInstance());
        processes.save(capa);
        DivisionTask capaTask = new DivisionTask();
        capaTask.setProcess(capa.getProcessInstance());
        start("$creator", block, Map.of(), p -> {
            DivisionTaskTrigger trigger = new DivisionTaskTrigger();
            trigger.setDivisionTaskTriggerType(DivisionTaskTriggerType.CAPA_ELEMENTS_ACTIVATE);
            trigger.setTriggerActivateDivisionTask(task(p, block));
            trigger.setChangingDivisionTaskByTrigger(capaTask);
            processes.save(trigger);
            // The hasTriggers flag is set on the block's task next to the saved trigger, before
            // Camunda gets the process.
            task(p, block).setHasTriggers(true);
        });
        assertEquals(fieldUsers(holder, delegate), assigned.getAccessedUsers());
        assertTrue(capa.isActive());
    }
}
