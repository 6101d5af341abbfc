/*
 * Tests the routine that assigns users to the division tasks of running processes. Each test
 * starts a process whose user task id is "division_" plus a block id, with the assignment
 * directive as the task's documentation. It then waits for the routine's effects and checks three
 * things: Camunda incidents counted by configuration name, assignation history, and mails caught
 * by a GreenMail SMTP server. supportMails counts the received messages whose content contains a
 * given text.
 */
package ru.od.bpmn.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.od.bpmn.OdgTestSupport.await;
import static ru.od.bpmn.OdgTestSupport.division;
import static ru.od.bpmn.OdgTestSupport.engine;
import static ru.od.bpmn.OdgTestSupport.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionTags;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

class DivisionTaskAssignationServiceTest {
    /**
     * The server listens on OdgTestSupport.SMTP_PORT so mail sent during the tests arrives here.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(OdgTestSupport.SMTP_PORT, null, "smtp"));

    /**
     * Incidents are matched on their configuration string, which these tests use as a reason name
     * such as "odgTaskIsNull".
     */
    static long incidents(String camundaProcessInstanceId, String name) {
        return engine().getProcessEngine().getRuntimeService().createIncidentQuery()
                .processInstanceId(camundaProcessInstanceId).configuration(name).count();
    }

    /** Starts a process whose BPMN has one user task of the block, with the directive as its documentation. */
    static ProcessInstance start(Division block, String directive, Division... divisions) {
        // A null directive leaves the user task without documentation.
        return OdgTestSupport.start(OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id).startEvent()
                .userTask("division_" + block.getId()).documentation(directive).endEvent().done(), divisions),
                Map.of(), p -> { });
    }

    static long supportMails(String text) {
        // Reading content may throw checked exceptions, which the filter lambda cannot throw, so
        // they are rethrown unchecked.
        return Arrays.stream(mail.getReceivedMessages()).filter(m -> {
            try {
                return m.getContent().toString().contains(text);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).count();
    }

    @Test
    void taskOfNoOdgProcessOrNoDivisionTaskRaisesIncident() {
        Division missing = division("missing");
        RuntimeService runtime = engine().getProcessEngine().getRuntimeService();
        // Adding the division id keeps the deployment key distinct from other runs.
        String key = "foreign_" + missing.getId();
        engine().getProcessEngine().getRepositoryService().createDeployment().addModelInstance(key + ".bpmn",
                Bpmn.createExecutableProcess(key).startEvent().userTask("division_" + missing.getId()).endEvent().done()).deploy();
        // The business key Long.MAX_VALUE is meant to name no ODG process.
        String foreign = runtime.startProcessInstanceByKey(key, "" + Long.MAX_VALUE).getId();
        // This template holds only "present", so the user task of missing has no division task.
        ProcessInstance withoutTask = start(missing, null, division("present"));
        // the engine suspends a Camunda instance of no ODG process; the routine reports it once it runs again
        await(() -> runtime.createProcessInstanceQuery().processInstanceId(foreign).suspended().count() == 1);
        // Reactivating the instance lets the routine meet it again and raise its incident.
        runtime.activateProcessInstanceById(foreign);

        await(() -> incidents(foreign, "odgProcessIsNull") > 0
                && incidents(withoutTask.getCamundaProcessInstanceId(), "odgTaskIsNull") > 0);
        // Both instances are removed so the routine stops raising incidents for them in later
        // tests.
        runtime.deleteProcessInstance(foreign, "test done");
        DefaultService.getProcessManagementService().stopProcessInstance(withoutTask);
    }

    @Test
    void blockLeftWithoutUsersRaisesIncidentsAndTellsSupportOnceUnlessIgnored() {
        // The nanoTime suffix keeps division names unique, so mail counts match only this test's
        // messages.
        long n = System.nanoTime();
        Division source = division("source" + n);
        Division block = division("block" + n);
        // "$same division_<id>" makes the block copy the source block's users, and the source has
        // none.
        ProcessInstance process = start(block, "$same division_" + source.getId(), block, source);
        Division ignoredSource = division("ignored" + n + "source");
        Division ignored = division("ignored" + n);
        // Both divisions carry the ignore tag. They still get incidents below, but no support mail
        // may mention them.
        ignoredSource.setTags(DivisionTags.IGNORE_NO_ASSIGNMENT.getValue());
        ignored.setTags(DivisionTags.IGNORE_NO_ASSIGNMENT.getValue());
        ProcessInstance ignoredProcess = start(ignored, "$same division_" + ignoredSource.getId(), ignored, ignoredSource);

        // two rounds of the routine have found each block without users
        await(() -> incidents(process.getCamundaProcessInstanceId(), "odgTaskHasNoUsers") > 1
                && incidents(ignoredProcess.getCamundaProcessInstanceId(), "odgTaskHasNoUsers") > 1);
        // The missing assignation is reported on every round, as with the no-users incident.
        assertTrue(incidents(process.getCamundaProcessInstanceId(), "emptyOrNullAssignation") > 1);
        // Two rounds have passed, yet support gets exactly one mail about the block.
        assertEquals(1, supportMails("Задача block" + n));
        assertTrue(supportMails("source" + n) > 0);
        assertEquals(0, supportMails("ignored" + n));
        // Stopping the ignored process keeps it from raising more incidents.
        DefaultService.getProcessManagementService().stopProcessInstance(ignoredProcess);

        // the source gets a user: the block takes it and the history records the changed count only
        DivisionTask task = task(process, block);
        FieldUser worker = OdgTestSupport.user("late").getAccessedUser();
        task(process, source).getAccessedUsers().add(worker);
        // The history shows one entry with 0 users and one with 1. Rounds that found the same
        // empty set added none.
        await(() -> DefaultService.getProcessManagementService().findAssignationHistoryForDivision(task).size() == 2);
        assertEquals(List.of(0, 1), DefaultService.getProcessManagementService().findAssignationHistoryForDivision(task)
                .stream().map(h -> h.getDivisionTask().getAccessedUsers().size()).collect(Collectors.toList()));
        assertEquals(Set.of(worker), task.getAccessedUsers());
    }

    @Test
    void routineGoesOnPastTaskOfNoBusinessKeyAndTellsSupportNothingOfBlockItAssigns() {
        long n = System.nanoTime();
        Division block = division("assigned" + n);
        // "$creator" assigns the process creator to the block.
        ProcessInstance process = start(block, "$creator", block);
        // Waiting until the block is active ensures its user task exists before the test suspends
        // the process.
        await(() -> Boolean.TRUE.equals(OdgTestSupport.variable(process, "division_active_" + block.getId())));
        RuntimeService runtime = engine().getProcessEngine().getRuntimeService();
        String key = "keyless" + n;
        engine().getProcessEngine().getRepositoryService().createDeployment().addModelInstance(key + ".bpmn",
                Bpmn.createExecutableProcess(key).startEvent().userTask().endEvent().done()).deploy();
        String keyless = runtime.startProcessInstanceByKey(key).getId();
        // suspended, the two are left to the routine below alone; the block has lost its users
        runtime.suspendProcessInstanceById(keyless);
        runtime.suspendProcessInstanceById(process.getCamundaProcessInstanceId());
        DivisionTask task = task(process, block);
        // Clearing the users forces the routine call below to assign them again.
        task.getAccessedUsers().clear();
        TaskService tasks = engine().getProcessEngine().getTaskService();
        // The keyless task comes first, so the block getting its creator shows the routine went on
        // past that task.
        new DivisionTaskAssignationService(engine()).checkTasksInAllProcessInstanceWithRunState(List.of(
                tasks.createTaskQuery().processInstanceId(keyless).singleResult(),
                tasks.createTaskQuery().processInstanceId(process.getCamundaProcessInstanceId()).singleResult()));
        assertEquals(Set.of(process.getProcessCreator().getAccessedUser()), task.getAccessedUsers());
        // The block got a user, so support must not be told about it.
        assertEquals(0, supportMails("Задача assigned" + n));
        runtime.deleteProcessInstance(keyless, "test done");
        DefaultService.getProcessManagementService().stopProcessInstance(process);
    }
}
