/*
 * Tests the mails the notification code sends, caught by a GreenMail server. A block's user is
 * mailed when a task is returned, when it needs a second check and when it ends. Support is mailed
 * when a block is left without users. texts reads the subject or content of each message received
 * for an address as a string, in the order received.
 */
package ru.selreria.odgassist.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.od.bpmn.OdgTestSupport.await;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

class NotificationServiceTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(OdgTestSupport.SMTP_PORT, null, "smtp"));

    /** A template whose process has one user task of the first division. */
    private static ProcessTemplate userTaskTemplate(Division... divisions) {
        // The user task is named after the first division only; any other divisions take part in
        // the template but have no user task.
        return OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id).startEvent()
                .userTask("division_" + divisions[0].getId()).endEvent().done(), divisions);
    }

    @Test
    void declinedSecondCheckAndEndedTaskMailItsUsers() {
        Division division = OdgTestSupport.division("Контроль");
        // "$creator" assigns the process creator, and the obligatory double check makes completion
        // ask for a second check.
        division.setAssignationProperty("$creator");
        division.setDoubleCheckIsObligatory(true);
        // The block was done before (complete, with its user) and is entered again.
        ProcessInstance process = OdgTestSupport.start(userTaskTemplate(division), Map.of(), p -> {
            DivisionTask done = OdgTestSupport.task(p, division);
            done.setComplete(true);
            done.getAccessedUsers().add(p.getProcessCreator().getAccessedUser());
        });
        DivisionTask task = OdgTestSupport.task(process, division);
        String user = process.getProcessCreator().getAccessedUser().getEmail();
        await(() -> Boolean.TRUE.equals(OdgTestSupport.variable(process, "division_active_" + division.getId())));

        // Completing the task brings the second-check mail, which is the second message. Setting
        // fully checked brings the completed mail, the third.
        task.setComplete(true);
        DefaultService.getProcessManagementService().saveDivisionTask(task);
        OdgTestSupport.engine().performNewElementToCamunda(task);
        await(() -> mail.getReceivedMessagesForDomain(user).length == 2);
        task.setFullyChecked(true);
        OdgTestSupport.engine().performNewElementToCamunda(task);
        await(() -> mail.getReceivedMessagesForDomain(user).length == 3);

        assertEquals(List.of("Задача возвращена", "Задача требует второй проверки", "Задача завершена"),
                texts(user, MimeMessage::getSubject).collect(Collectors.toList()));
        // The body names the division and ends with the process's string form.
        assertEquals("Задача завершена: Контроль, процесс " + process, texts(user, MimeMessage::getContent).toList().get(2));
    }

    @Test
    void supportIsToldOfTaskAndProcess() {
        Division source = OdgTestSupport.division("Источник");
        Division target = OdgTestSupport.division("Приёмник");
        // "$same_" plus the source id makes the target block copy the source block's users.
        target.setAssignationProperty("$same_" + source.getId());
        ProcessInstance process = OdgTestSupport.start(userTaskTemplate(target, source), Map.of(), p -> { });
        String support = DefaultService.getSetting("support.email");

        // The target block copies the users of the source block, which has none.
        String expected = "Задаче не назначены исполнители\nЗадача: Источник, id "
                + OdgTestSupport.task(process, source).getId() + "\nПроцесс: " + process;
        await(() -> texts(support, MimeMessage::getContent).anyMatch(expected::equals));
    }

    /**
     * A function that may throw checked exceptions, so MimeMessage::getSubject and
     * MimeMessage::getContent both fit it.
     */
    interface Part {
        Object of(MimeMessage message) throws Exception;
    }

    private static Stream<String> texts(String address, Part part) {
        return Arrays.stream(mail.getReceivedMessagesForDomain(address)).map(m -> {
            try {
                // Subjects and these plain-text bodies are Strings, so the cast holds for the
                // messages in this test.
                return (String) part.of(m);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
