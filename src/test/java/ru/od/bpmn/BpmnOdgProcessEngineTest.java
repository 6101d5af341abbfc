/*
 * Exercises BpmnOdgProcessEngine end to end: templates built with the Camunda fluent builder are
 * started through OdgTestSupport, then each test drives the Camunda instance and watches
 * DivisionTask state, process variables and messages on the application's Spring channels. A user
 * task with id division_<divisionId> ties a BPMN block to a division, and variables named
 * division_active_<id>, division_complete_<id> and parameter_<pointId> carry state between the two
 * sides. Engine work runs asynchronously, so tests poll with await before asserting. Tests that
 * run processes create their own named divisions, keeping their data apart on the shared engine.
 */
package ru.od.bpmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.bpmn.OdgTestSupport.await;
import static ru.od.bpmn.OdgTestSupport.division;
import static ru.od.bpmn.OdgTestSupport.engine;
import static ru.od.bpmn.OdgTestSupport.point;
import static ru.od.bpmn.OdgTestSupport.result;
import static ru.od.bpmn.OdgTestSupport.start;
import static ru.od.bpmn.OdgTestSupport.task;
import static ru.od.bpmn.OdgTestSupport.template;
import static ru.od.bpmn.OdgTestSupport.user;
import static ru.od.bpmn.OdgTestSupport.variable;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.builder.SubProcessBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.ExecutorSubscribableChannel;

import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

class BpmnOdgProcessEngineTest {

    /** start -> block of the division for the process creator -> receive task. */
    static Function<String, BpmnModelInstance> block(Division division) {
        // The $creator documentation is what gives the block to the process creator in the
        // activation test; the receive task keeps the instance waiting after the block completes,
        // so its variables can still be read.
        return id -> Bpmn.createExecutableProcess(id).startEvent().userTask("division_" + division.getId())
                .documentation("$creator").receiveTask("wait").endEvent().done();
    }

    /** Starts the template and waits until Camunda's block of the division is activated. */
    static ProcessInstance active(ProcessTemplate template, Division division) {
        // Empty parameters and a no-op customiser; the await polls until the engine writes
        // division_active_<id> as true, marking the block as activated.
        ProcessInstance processInstance = start(template, Map.of(), p -> { });
        await(() -> Boolean.TRUE.equals(variable(processInstance, "division_active_" + division.getId())));
        return processInstance;
    }

    static void complete(DivisionTask task) {
        // Order matters: the task is marked complete and saved before performNewElementToCamunda
        // runs, so the stored task is already complete when the change is pushed.
        task.setComplete(true);
        DefaultService.getProcessManagementService().saveDivisionTask(task);
        engine().performNewElementToCamunda(task);
    }

    /** Messages on the channel about blocks of the division. */
    static List<Message<?>> listen(String channel, Division division) {
        // CopyOnWriteArrayList because subscribers may be called from executor threads while the
        // test thread reads; the reference filter drops messages about other tests' divisions.
        List<Message<?>> messages = new CopyOnWriteArrayList<>();
        DefaultService.getApplicationContext().getBean(channel, ExecutorSubscribableChannel.class).subscribe(m -> {
            if (((DivisionTask) m.getPayload()).getDivision() == division) {
                messages.add(m);
            }
        });
        return messages;
    }

    static Set<String> users(Message<?> message) {
        // The affected_users header is a semicolon-terminated id list, for example "12;34;" splits
        // into {12, 34}, since String.split drops the trailing empty piece.
        String users = (String) message.getHeaders().get("affected_users");
        assertTrue(users.endsWith(";"));
        return Set.of(users.split(";"));
    }

    @Test
    void runCommandStartsAndRewritesBpmSock() throws Exception {
        assertNotNull(engine());
        // The engine must keep touching this socket file: after a wait of just over a second its
        // modification time has to move forward.
        File sock = new File("/srv/assist/bpm.sock");
        long before = sock.lastModified();
        Thread.sleep(1100);
        assertTrue(sock.lastModified() > before);
    }

    @Test
    void startsCamundaInstanceWithFlagsAndParameters() {
        Division d = division("start"), other = division("not in bpmn");
        ProcessInstance p = start(template(block(d), d, other), Map.of("colour", "amber"), x -> { });
        org.camunda.bpm.engine.runtime.ProcessInstance camunda = engine().getInstances(p.getId()).get(0);
        assertEquals(p.getCamundaProcessInstanceId(), camunda.getId());
        // The Camunda business key holds the ODG process id as text.
        assertEquals("" + p.getId(), camunda.getBusinessKey());
        Map<String, Object> variables = engine().getParameters(p);
        assertEquals("amber", variables.get("colour"));
        // Division flags start false: complete for a division whose block is in the BPMN, active
        // for one only listed in the template.
        assertEquals(false, variables.get("division_complete_" + d.getId()));
        assertEquals(false, variables.get("division_active_" + other.getId()));
        assertEquals(ProcessState.RUN, p.getState());
    }

    @Test
    void adoptsTheLatestOfExistingCamundaInstances() throws Exception {
        Division d = division("adopt");
        ProcessTemplate template = template(block(d), d);
        start(template, Map.of(), x -> { });
        // A second process with no Camunda instance yet; two instances are then created by hand
        // with its business key, 50 ms apart so they start at different times.
        ProcessInstance p = new ProcessInstance();
        p.setTemplate(template);
        DefaultService.getProcessManagementService().update(p);
        RuntimeService runtime = engine().getProcessEngine().getRuntimeService();
        Supplier<String> camunda = () -> runtime.createProcessInstanceByKey("process_" + template.getId())
                .businessKey("" + p.getId()).startBeforeActivity("wait").execute().getId();
        camunda.get();
        Thread.sleep(50);
        String latest = camunda.get();
        // Starting must adopt the existing instances instead of creating a third: the count stays
        // 2, and setParameter lands on the later one.
        engine().startProcessInstance(p);
        await(() -> p.getState() == ProcessState.RUN);
        assertEquals(2, engine().getInstances(p.getId()).size());
        engine().setParameter(p, "adopted", true);
        assertEquals(true, runtime.getVariable(latest, "adopted"));
    }

    @Test
    void activatesBlockWithCreatorAndDelegates() {
        Division d = division("activate");
        List<Message<?>> activated = listen("taskActivatedChannel", d);
        List<Message<?>> notComplete = listen("taskNotCompleteChannel", d);
        MasterUser delegate = user("delegate");
        ProcessInstance p = start(template(block(d), d), Map.of(),
                x -> x.getProcessCreator().getAccessedUser().getDelegates().add(delegate.getAccessedUser()));
        await(() -> !activated.isEmpty());
        DivisionTask task = task(p, d);
        assertTrue(task.getCanBeRun());
        assertNotNull(task.getDeadLine());
        Set<String> expected = Set.of("" + p.getProcessCreator().getAccessedUser().getId(),
                "" + delegate.getAccessedUser().getId());
        assertEquals(expected, task.getAccessedUsers().stream().map(u -> "" + u.getId()).collect(Collectors.toSet()));
        // the assignation history is taken before the delegates are added
        assertEquals(Set.of(p.getProcessCreator().getAccessedUser()), DefaultService.getProcessManagementService()
                .findLastAssignationHistory(task).getDivisionTask().getAccessedUsers());
        // Activation and not-complete notifications carry the same two user ids.
        assertEquals(expected, users(activated.get(0)));
        assertEquals(expected, users(notComplete.get(0)));
        assertEquals(true, variable(p, "division_active_" + d.getId()));
    }

    @Test
    void completingBlockWritesResultsByPointType() {
        Division d = division("results");
        List<Message<?>> completed = listen("taskCompleteChannel", d);
        // One point per point type; the non-empty third arguments are checked below to copy the
        // single selection into the additional description and the real number into the batch
        // number.
        Point flag = point(d, PointType.FLAG, ""), single = point(d, PointType.SINGLE_SELECTION,
                "set_process_instance_description_value_x"), multiple = point(d, PointType.MULTIPLE_SELECTION, ""),
                real = point(d, PointType.FLOAT, "set_batch_number_value_x"), whole = point(d, PointType.FLOAT, ""),
                date = point(d, PointType.DATE, ""), day = point(d, PointType.DATE_ONLY, ""),
                people = point(d, PointType.USER_SELECTION, ""), days = point(d, PointType.DAYS_FROM_CURRENT_DATE, "");
        real.setPrecision(2);
        ProcessInstance p = active(template(block(d), d), d);
        DivisionTask task = task(p, d);
        DivisionTask holder = new DivisionTask();
        holder.getAccessedUsers().addAll(List.of(user("a").getAccessedUser(), user("b").getAccessedUser()));
        Date when = new Date(1700000000000L); // 2023-11-14T22:13Z
        // The flag point gets no value set and is written as false.
        result(task, flag, r -> { });
        result(task, single, r -> r.getSelectedParameters().add(new ParameterStringParameters("A")));
        result(task, multiple, r -> r.getSelectedParameters().addAll(
                List.of(new ParameterStringParameters("A"), new ParameterStringParameters("B"))));
        // Same value type as the next line but different precision: real has precision 2 and keeps
        // 3.75, while whole has none set and 3.7 is written as the Long 3, truncated rather than
        // rounded.
        result(task, real, r -> r.setDoubleValue(3.75));
        result(task, whole, r -> r.setDoubleValue(3.7));
        result(task, date, r -> r.setDateValue(when));
        // Same instant for both date types: DATE keeps 22:13Z, DATE_ONLY is cut to midnight UTC of
        // that day.
        result(task, day, r -> r.setDateValue(when));
        // A user selection is written as the number of users on the placeholder task, here 2.
        result(task, people, r -> r.setPlaceHolderForUsers(holder));
        // The free text "5" is written as the Integer 5.
        result(task, days, r -> r.setSelectedFreeParameter("5"));
        complete(task);
        Map<String, Object> v = engine().getParameters(p);
        assertEquals(false, v.get("parameter_" + flag.getId()));
        assertEquals("A", v.get("parameter_" + single.getId()));
        // Multiple selections become one semicolon-joined string, compared as a set so their order
        // is not pinned.
        assertEquals(Set.of("A", "B"), Set.of(((String) v.get("parameter_" + multiple.getId())).split(";")));
        assertEquals(3.75, v.get("parameter_" + real.getId()));
        assertEquals(3L, v.get("parameter_" + whole.getId()));
        assertEquals("2023-11-14T22:13Z", v.get("parameter_" + date.getId()));
        assertEquals("2023-11-14T00:00Z", v.get("parameter_" + day.getId()));
        assertEquals(2, v.get("parameter_" + people.getId()));
        assertEquals(5, v.get("parameter_" + days.getId()));
        assertEquals("3.75", p.getBatchNumber());
        assertEquals("A", p.getAdditionalDescription());
        assertEquals(true, v.get("division_complete_" + d.getId()));
        // The block is done and the instance waits at the receive task, so no user task is left.
        assertTrue(engine().getCurrentTasks(p).isEmpty());
        assertEquals(1, completed.size());
    }

    @Test
    void obligatoryDoubleCheckWaitsForFullCheck() {
        Division d = division("double check");
        List<Message<?>> confirm = listen("taskNeedYourConfirmationChannel", d);
        d.setDoubleCheckIsObligatory(true);
        MasterUser owner = user("owner");
        ProcessInstance p = active(template(block(d), d), d);
        p.getOwners().add(owner);
        DivisionTask task = task(p, d);
        // Completing alone keeps the Camunda user task open and asks the owner and the creator to
        // confirm.
        complete(task);
        assertEquals(1, engine().getCurrentTasks(p).size());
        assertEquals(Set.of("" + owner.getAccessedUser().getId(),
                "" + p.getProcessCreator().getAccessedUser().getId()), users(confirm.get(0)));
        // Only once fullyChecked is set and the task is pushed again does the Camunda task close,
        // with no second confirmation message.
        task.setFullyChecked(true);
        engine().performNewElementToCamunda(task);
        assertTrue(engine().getCurrentTasks(p).isEmpty());
        assertEquals(1, confirm.size());
    }

    @Test
    void blockEnteredAgainIsDeclined() {
        Division d = division("again");
        // The block's outgoing flow loops back into itself, so completing it re-enters the same
        // block.
        ProcessInstance p = active(template(id -> Bpmn.createExecutableProcess(id).startEvent().userTask("division_"
                + d.getId()).documentation("$creator").connectTo("division_" + d.getId()).done(), d), d);
        DivisionTask task = task(p, d);
        complete(task);
        // Re-entry marks the task declined, then it must return to not complete and runnable.
        await(task::isBeenDeclined);
        await(() -> !task.isComplete() && task.getCanBeRun());
    }

    @Test
    void multiInstanceBlockGetsDivisionTaskPerExecution() {
        Division d = division("multi");
        // A parallel multi-instance subprocess with cardinality 2 gives two Camunda executions of
        // the same block.
        ProcessInstance p = start(template(id -> Bpmn.createExecutableProcess(id).startEvent().subProcess()
                .multiInstance().parallel().cardinality("2").<SubProcessBuilder>multiInstanceDone().embeddedSubProcess()
                .startEvent().userTask("division_" + d.getId()).documentation("$creator").endEvent().subProcessDone()
                .endEvent().done(), d), Map.of(), x -> { });
        // Each per-execution DivisionTask carries its Camunda execution id as pseudoname; tasks
        // without one are ignored.
        Function<ProcessInstance, Set<String>> pseudonames = x -> x.getTasks().stream()
                .map(DivisionTask::getPseudoname).filter(s -> s != null).collect(Collectors.toSet());
        await(() -> pseudonames.apply(p).size() == 2);
        List<Task> tasks = engine().getCurrentTasks(p);
        assertEquals(tasks.stream().map(Task::getExecutionId).collect(Collectors.toSet()), pseudonames.apply(p));
        DivisionTask first = p.getTasks().stream().filter(t -> tasks.get(0).getExecutionId().equals(t.getPseudoname()))
                .findFirst().orElseThrow();
        await(first::getCanBeRun);
        complete(first);
        // Completing one DivisionTask closes only its own execution's Camunda task; the other
        // stays open.
        assertEquals(List.of(tasks.get(1).getId()), engine().getCurrentTasks(p).stream().map(Task::getId).toList());
    }

    @Test
    void stoppedProcessLosesItsCamundaInstance() {
        Division d = division("stop");
        ProcessInstance p = active(template(block(d), d), d);
        // Stopping must clear the stored Camunda id, remove the Camunda instance and leave the
        // process in STOP.
        DefaultService.getProcessManagementService().stopProcessInstance(p);
        await(() -> p.getCamundaProcessInstanceId() == null);
        assertTrue(engine().getInstances(p.getId()).isEmpty());
        assertEquals(ProcessState.STOP, p.getState());
    }

    @Test
    void engineCallsOnARunningProcess() {
        Division d = division("api");
        Point point = point(d, PointType.FLAG, "");
        String signal = "go" + d.getId();
        // The signal catch holds the block back until the named signal arrives; the division id
        // makes the signal name unique across tests.
        ProcessInstance p = start(template(id -> Bpmn.createExecutableProcess(id).startEvent()
                .intermediateCatchEvent().signal(signal).userTask("division_" + d.getId()).documentation("$creator")
                .endEvent().done(), d), Map.of(), x -> { });
        engine().setParameter(p, "size", 7);
        assertEquals(7, engine().getParameters(p).get("size"));
        // sendSignal reports false when no execution waits on that signal name.
        assertFalse(engine().sendSignal(p, "unknown"));
        assertTrue(engine().sendSignal(p, signal));
        await(() -> Boolean.TRUE.equals(variable(p, "division_active_" + d.getId())));
        CapaPlan plan = new CapaPlan();
        plan.setCapaProcessInstance(p);
        // Completing a CAPA plan sets capa_finished on the plan's process.
        engine().proceedCapaPlanAsComplete(plan);
        assertEquals(true, engine().getParameters(p).get("capa_finished"));
        Task task = engine().getCurrentTasks(p).get(0);
        assertEquals(d, engine().getDivisionByTaskDefinition(task));
        assertEquals(task(p, d), engine().getCamundaTaskDivisionTask(task));
        // parameter_<id> maps back to its point; a name without that form gives null.
        assertEquals(point, engine().getPointByParameterId("parameter_" + point.getId()));
        assertNull(engine().getPointByParameterId("colour"));
        // stopTask and then completeTask end the only user task, and with just the end event after
        // it the instance finishes.
        engine().stopTask(task);
        engine().completeTask(task.getId());
        assertTrue(engine().getInstances(p.getId()).isEmpty());
    }

    @Test
    void reloadedTemplateDeploysItsChangedBpmn() throws Exception {
        Division d = division("reload"), e = division("reload 2");
        ProcessTemplate template = template(block(d), d, e);
        String first = start(template, Map.of(), x -> { }).getTemplate().getCamundaDefinitionId();
        // Overwrites the template's BPMN file with a different model under the same process key.
        Bpmn.writeModelToFile(new File(template.getBpmPath()), block(e).apply("process_" + template.getId()));
        ProcessInstance same = start(template, Map.of(), x -> { });
        // Without a reload, new starts keep using the definition deployed first.
        assertEquals(first, engine().getInstances(same.getId()).get(0).getProcessDefinitionId());
        engine().reloadProcessTemplate(template.getId());
        ProcessInstance changed = start(template, Map.of(), x -> { });
        // After reloadProcessTemplate, a new start runs on a newly deployed definition.
        assertNotEquals(first, engine().getInstances(changed.getId()).get(0).getProcessDefinitionId());
    }

    @Test
    void jdbcEngineRunsOnItsDatabaseUnlessTheContextGivesDataSourceBpmn() throws Exception {
        Division d = division("jdbc");
        ProcessInstance p = start(template(block(d), d), Map.of(), x -> { });
        String url = "jdbc:h2:mem:jdbc" + d.getId();
        // These static JDBC settings affect engines built afterwards, so the finally block resets
        // them and restores the context.
        BpmnOdgProcessEngine.setJdbcProperties(url, "sa", "");
        try {
            // While the application context is set, a new engine sees p's instance on the shared
            // engine's data instead of the H2 url.
            BpmnOdgProcessEngine shared = new BpmnOdgProcessEngine();
            assertEquals(1, shared.getInstances(p.getId()).size());
            shared.getProcessEngine().close();
            // Without a context the engine runs on the given H2 url: it has none of p's instances,
            // yet it creates Camunda's runtime tables there.
            engine().setApplicationContext(null);
            BpmnOdgProcessEngine own = new BpmnOdgProcessEngine();
            assertTrue(own.getInstances(p.getId()).isEmpty());
            try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
                assertTrue(connection.getMetaData().getTables(null, null, "ACT_RU_EXECUTION", null).next());
            }
            own.getProcessEngine().close();
        } finally {
            engine().setApplicationContext(DefaultService.getApplicationContext());
            BpmnOdgProcessEngine.setJdbcProperties(null, null, null);
        }
    }

    @Test
    void detachedEngineRunsOnItsOwnCamunda() throws Exception {
        Division d = division("detached");
        ProcessTemplate template = template(block(d), d);
        ProcessInstance p = new ProcessInstance();
        p.setTemplate(template);
        p.setState(ProcessState.RUN);
        DefaultService.getProcessManagementService().update(p);
        // A detached engine for just this process runs its own Camunda: its instance is invisible
        // to the shared engine and to a second detached engine.
        BpmnOdgProcessEngine detached = BpmnOdgProcessEngine.getDetachedInstance(List.of(p));
        detached.run();
        detached.startProcessInstance(p);
        await(() -> p.getCamundaProcessInstanceId() != null);
        assertEquals(1, detached.getInstances(p.getId()).size());
        assertTrue(engine().getInstances(p.getId()).isEmpty());
        BpmnOdgProcessEngine other = BpmnOdgProcessEngine.getDetachedInstance(List.of());
        assertTrue(other.getInstances(p.getId()).isEmpty());
        other.getProcessEngine().close();
        // stop must leave the detached engine's job executor inactive.
        detached.stop();
        assertFalse(((ProcessEngineConfigurationImpl) detached.getProcessEngine().getProcessEngineConfiguration())
                .getJobExecutor().isActive());
    }

    @Test
    void engineWithoutChannelsActivatesAndCompletesABlockAtTheFirstTry() throws Exception {
        Division d = division("no channels");
        ProcessInstance p = new ProcessInstance();
        p.setTemplate(template(block(d), d));
        p.setState(ProcessState.RUN);
        p.setProcessCreator(user("bare"));
        DivisionTask task = new DivisionTask();
        task.setProcess(p);
        task.setDivision(d);
        p.getTasks().add(task);
        DefaultService.getProcessManagementService().update(p);
        List<Integer> tries = new CopyOnWriteArrayList<>();
        // Engine on a bare H2 url with no channels; DB_CLOSE_DELAY keeps the in-memory database
        // alive between connections, and the override records the level of every processNewTask
        // call.
        BpmnOdgProcessEngine bare = new BpmnOdgProcessEngine("jdbc:h2:mem:bare" + d.getId() + ";DB_CLOSE_DELAY=1000") {
            @Override
            void processNewTask(Task camundaTask, int level) {
                tries.add(level);
                super.processNewTask(camundaTask, level);
            }
        };
        // Multi-instance handling off, so the single DivisionTask made above is the one matched to
        // the block.
        bare.setUseMultiinstanceTasks(false);
        bare.startProcessInstance(p);
        // Waits for an empty job on the engine's executor before the new task is driven by hand.
        bare.executorService.submit(() -> { }).get();
        bare.processNewTask(bare.getCurrentTasks(p).get(0));
        // Exactly one call, at level 0: the block was activated at the first try with no retry.
        assertEquals(List.of(0), tries);
        assertTrue(task.getCanBeRun());
        assertEquals(true, bare.getParameters(p).get("division_active_" + d.getId()));
        task.setComplete(true);
        bare.performNewElementToCamunda(task);
        assertTrue(bare.getCurrentTasks(p).isEmpty());
        bare.getProcessEngine().close();
    }
}
