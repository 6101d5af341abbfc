/*
 * Tests the CAPA delegates, each run as a service task through delegateTemplate: creating CAPAs
 * from a point, enabling them, waiting for them to finish, resetting their timing, marking
 * surrogate CAPAs, and handling a rejected report. Each test builds CAPAs whose responsible is
 * this instance's user, groups them into plans or surrogate adapters, and links them to the new
 * process in prepare. It then asserts states, dates, process variables and the mails caught by an
 * in-memory SMTP server.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.*;
import static ru.od.bpmn.OdgTestSupport.*;
import static ru.optimaldrive.odg.deviation.domain.CapaState.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;

class CapaTest {
    /**
     * Listens on SMTP_PORT, the port OdgTestSupport.engine writes into mail.smtp.port, so the
     * engine's mails arrive here.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(SMTP_PORT, null, "smtp"));

    /**
     * The nanoTime suffix gives a unique address, so mails() counts only messages sent to this
     * test's responsible user.
     */
    private final MasterUser responsible = user("responsible" + System.nanoTime());

    private static ProcessManagementService pms() {
        return DefaultService.getProcessManagementService();
    }

    private static UserForDev dev(MasterUser masterUser) {
        UserForDev dev = new UserForDev();
        dev.setMasterUser(masterUser);
        DefaultService.getMasterUserManagementService().save(dev);
        return dev;
    }

    /**
     * Each CAPA gets a new UserForDev that wraps the same responsible user.
     */
    private Capa capa(CapaState state) {
        Capa capa = new Capa();
        capa.setCapaState(state);
        capa.setResponsibleUserForDev(dev(responsible));
        pms().save(capa);
        return capa;
    }

    private static CapaPlan plan(Capa... capas) {
        CapaPlan plan = new CapaPlan();
        plan.setCapaPlanState(CapaPlanState.PREPARING);
        plan.getCapaElements().addAll(List.of(capas));
        pms().save(plan);
        return plan;
    }

    private static SurrogateCapaPlanAdapter adapter(CapaPlan plan, Capa selected) {
        SurrogateCapaPlanAdapter adapter = new SurrogateCapaPlanAdapter();
        adapter.setSelectedCapaPlan(plan);
        adapter.setSelectedCapa(selected);
        pms().save(adapter);
        return adapter;
    }

    private static List<CapaState> states(Capa... capas) {
        // The states come back in argument order, to compare with a List of expected states.
        return Stream.of(capas).map(Capa::getCapaState).toList();
    }

    private List<String> mails() throws Exception {
        List<String> texts = new ArrayList<>();
        // Each message body is turned into text so the tests can search it for notices.
        for (MimeMessage message : mail.getReceivedMessagesForDomain(responsible.getAccessedUser().getEmail())) {
            texts.add(message.getContent().toString());
        }
        return texts;
    }

    @Test
    void createCapaFromPointMakesPreparingPlanWithCapaPerSelectedParameter() {
        Division division = division("causes");
        // A MULTIPLE_SELECTION point with the tag "root_causes,". Its two selected parameters
        // should become two CAPAs whose comments are the parameter names.
        Point causes = point(division, PointType.MULTIPLE_SELECTION, "root_causes,");
        ProcessInstance processInstance = start(delegateTemplate(CreateCapaFromPoint.class, division), Map.of(),
                p -> result(task(p, division), causes, r -> r.getSelectedParameters().addAll(List.of(
                        new ParameterStringParameters("worn seal"), new ParameterStringParameters("late check")))));
        CapaPlan plan = pms().findProcessInstanceCapaPlan(processInstance);
        assertEquals(CapaPlanState.PREPARING, plan.getCapaPlanState());
        assertEquals(Set.of("worn seal", "late check"),
                plan.getCapaElements().stream().map(Capa::getComments).collect(Collectors.toSet()));
    }

    @Test
    void enableAllCapaStartsPlanAndApprovesElementsWithPrerequisites() throws Exception {
        Capa open = capa(OPEN), nullRequest = capa(REQUEST_NULL), before = capa(OPEN);
        open.getShouldBeFinishedBefore().add(before);
        CapaPlan plan = plan(open, nullRequest);
        start(delegateTemplate(EnableAllCAPA.class), Map.of(), plan::setCapaProcessInstance);
        assertEquals(CapaPlanState.IN_PROGRESS, plan.getCapaPlanState());
        assertNotNull(plan.getApprovalDate());
        assertEquals(List.of(APPROVED, NULLED, APPROVED), states(open, nullRequest, before));
        assertEquals(2, mails().size());
    }

    @Test
    void enableAllCapaOnSurrogateEnablesSelectedAdditionalAndSelectedCapas() throws Exception {
        Capa selected = capa(OPEN), additional = capa(REQUEST_NULL), chosen = capa(OPEN);
        CapaPlan plan = plan();
        SurrogateCapaPlanAdapter adapter = adapter(plan, selected);
        adapter.getAdditionallyCreatedCapa().add(additional);
        adapter.getSelectedCapas().add(chosen);
        start(delegateTemplate(EnableAllCAPA.class), Map.of(), adapter::setTargetProcessInstance);
        assertEquals(CapaPlanState.IN_PROGRESS, plan.getCapaPlanState());
        assertEquals(List.of(APPROVED, NULLED, APPROVED), states(selected, additional, chosen));
        assertEquals(3, mails().size());
    }

    @Test
    void enableAllCapaWithoutPlanChangeLeavesPlanState() {
        Capa open = capa(OPEN);
        CapaPlan plan = plan(open);
        start(delegateTemplate(EnableAllCapaWithoutPlanChange.class), Map.of(), plan::setCapaProcessInstance);
        assertEquals(CapaPlanState.PREPARING, plan.getCapaPlanState());
        assertNull(plan.getApprovalDate());
        assertEquals(APPROVED, open.getCapaState());
    }

    private Capa tracked(CapaState state) {
        // The changed and notInList flags are set on every CAPA that the wait tests use.
        Capa capa = capa(state);
        capa.setChanged(true);
        capa.setNotInList(true);
        return capa;
    }

    @Test
    void waitForAllCapaFinishedIsFalseWhileTrackedCapaIsOpen() {
        Capa open = tracked(APPROVED);
        CapaPlan plan = plan(open);
        ProcessInstance processInstance = start(delegateTemplate(WaitForAllCapaFinished.class), Map.of(), p -> {
            open.setProcessInstance(p);
            plan.setCapaProcessInstance(p);
        });
        assertEquals(false, variable(processInstance, "capa_finished"));
        assertEquals(CapaPlanState.PREPARING, plan.getCapaPlanState());
    }

    @Test
    void waitForAllCapaFinishedChecksAgainAfterFalse() {
        Capa open = tracked(APPROVED);
        CapaPlan plan = plan(open);
        // The chain is wait, mark complete, wait. The variable is read from history, and the
        // expected true and END state come from the second check, made after the CAPA was closed.
        ProcessInstance processInstance = start(delegateTemplate(List.of(WaitForAllCapaFinished.class,
                MarkCapaElementAsComplete.class, WaitForAllCapaFinished.class)), Map.of(), p -> {
            open.setProcessInstance(p);
            plan.setCapaProcessInstance(p);
            adapter(plan, open).setTargetProcessInstance(p);
        });
        assertEquals(true, variable(processInstance, "capa_finished"));
        assertEquals(CapaPlanState.END, plan.getCapaPlanState());
    }

    @Test
    void waitForAllCapaFinishedJudgesPlanWithSourceOnSourceCapas() {
        Capa ownOpen = tracked(APPROVED);
        CapaPlan plan = plan(ownOpen);
        plan.setSourceCapaPlan(plan(tracked(CLOSED), tracked(NULLED)));
        ProcessInstance processInstance = start(delegateTemplate(WaitForAllCapaFinished.class), Map.of(), p -> {
            ownOpen.setProcessInstance(p);
            plan.setCapaProcessInstance(p);
        });
        assertEquals(true, variable(processInstance, "capa_finished"));
        assertEquals(CapaPlanState.END, plan.getCapaPlanState());
        assertNotNull(plan.getClosingDate());
    }

    @Test
    void capaTimingResetterMovesCapaAfterPrerequisiteAndKeepsHistoryOfOpenOnes() {
        // Looks up the system user's UserForDev and creates one if there is none, so assertSame
        // can compare it with the history's creator.
        UserForDev system = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(systemUser());
        system = system != null ? system : dev(systemUser());
        // Worked example, with day = 86,400,000 ms. first runs from t0 to t0+5d. open and closed
        // run from t0+1d to t0+3d, and both need first finished. Moved to start at first's end,
        // open becomes t0+5d to t0+7d, keeping its two days, and closed also ends at t0+7d.
        long day = 86_400_000L, t0 = System.currentTimeMillis();
        Capa first = capa(APPROVED), open = capa(APPROVED), closed = capa(CLOSED);
        for (Capa capa : List.of(first, open, closed)) {
            // Adding the id gives each CAPA a distinct creation time.
            capa.setCreationDate(new Date(t0 + capa.getId()));
            capa.setDate(new Date(t0 + (capa == first ? 0 : day)));
            capa.setDateOfEnding(new Date(t0 + (capa == first ? 5 : 3) * day));
        }
        open.getShouldBeFinishedBefore().add(first);
        closed.getShouldBeFinishedBefore().add(first);
        CapaPlan plan = plan(first, open, closed);
        start(delegateTemplate(CapaTimingResetter.class), Map.of(), plan::setCapaProcessInstance);
        assertEquals(new Date(t0 + 5 * day), open.getDate());
        assertEquals(new Date(t0 + 7 * day), open.getDateOfEnding());
        assertEquals(new Date(t0 + 7 * day), closed.getDateOfEnding());
        // The history entry is a separate CAPA that keeps open's old end, t0+3d, and is credited
        // to the system user. The closed CAPA gets no history entry.
        Capa history = open.getCapasHistory().get(0);
        assertEquals(new Date(t0 + 3 * day), history.getDateOfEnding());
        assertSame(system, history.getCreationUserForDev());
        assertNotEquals(open.getId(), history.getId());
        assertEquals(List.of(0, 1, 0), Stream.of(first, open, closed).map(c -> c.getCapasHistory().size()).toList());
    }

    @ParameterizedTest
    @CsvSource({"MarkCapaElementAsComplete, CLOSED, завершено", "MarkCapaElementAsRejected, APPROVED, активировано",
            "MarkCapaElementAsNulled, NULLED, завершено"})
    void markCapaElementChangesSurrogateCapas(String delegate, CapaState expected, String notice) throws Exception {
        Capa selected = capa(APPROVED), additional = capa(APPROVED), nullRequest = capa(REQUEST_NULL);
        SurrogateCapaPlanAdapter adapter = adapter(plan(), selected);
        adapter.getAdditionallyCreatedCapa().add(additional);
        adapter.getSelectedCapas().add(nullRequest);
        // Class.forName loads the row's delegate from this package by its simple name.
        start(delegateTemplate(Class.forName("ru.od.bpmn.task." + delegate)), Map.of(), adapter::setTargetProcessInstance);
        assertEquals(List.of(expected, expected, NULLED), states(selected, additional, nullRequest));
        List<String> mails = mails();
        assertEquals(3, mails.size());
        assertEquals(2, mails.subList(0, 2).stream().filter(m -> m.contains(notice)).count());
    }

    @Test
    void capaReportRejectedReactivatesSelectedCapaWithReasonFromReportFile() throws Exception {
        Division division = division("report");
        Point report = point(division, PointType.TEXT, "rejectReport");
        Path file = Files.writeString(Files.createTempFile("reject", ".txt"), "Нет подписи\nна листе 2\n");
        Capa selected = capa(CLOSED), unexplained = capa(CLOSED);
        // Each adapter gets its own empty plan and CLOSED CAPA. Both CAPAs are expected back in
        // APPROVED.
        SurrogateCapaPlanAdapter withReport = adapter(plan(), selected), withoutReport = adapter(plan(), unexplained);
        start(delegateTemplate(CapaReportRejected.class, division), Map.of(), p -> {
            withReport.setTargetProcessInstance(p);
            result(task(p, division), report, r -> r.setSpreadSheetPath(file.toString()));
        });
        start(delegateTemplate(CapaReportRejected.class), Map.of(), withoutReport::setTargetProcessInstance);
        assertEquals(List.of(APPROVED, APPROVED), states(selected, unexplained));
        String mails = mails().toString();
        assertTrue(mails.contains("Нет подписина листе 2") && mails.contains("Причина не была указана"), mails);
    }
}
