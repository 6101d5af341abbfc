/*
 * Tests for the e-mail delegates against a GreenMail SMTP server on the support class's port. Each
 * test saves resource or division fixtures and starts a process over one delegate, passing
 * group_ids and mailing_list variables. It then waits for the mail to each address and checks the
 * subject and body. The private helpers save storage positions, expirations, installations and
 * operations through the resource service, in the order their references need.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;

class EmailDelegatesTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(OdgTestSupport.SMTP_PORT, null, "smtp"));

    private static final ResourceManagementService resources = DefaultService.getResourceManagementService();

    @Test
    void resourceLevelsGoToEachAddressOrderedByExpiryThenByAmount() throws Exception {
        DivGroup first = group();
        DivGroup second = group();
        // Ацетон has 30 days left and 1.0 l, Бензол 5 days and 7.0 l, so the two orderings differ:
        // by expiry Бензол comes first, by amount Ацетон does.
        installation(first, "Ацетон", 30, 1.0);
        installation(second, "Бензол", 5, 7.0);
        // This installation is marked removed and must not appear in either table.
        installation(first, "Снятый", 1, 0.5).setRemovalDate(new Date());

        // Both group ids go in one comma-separated variable, and the mail goes to both addresses.
        start(ResourceLevelNotification.class, Map.of("group_ids", first.getId() + "," + second.getId(),
                "mailing_list", "a@x,b@x"));

        for (String address : new String[]{"a@x", "b@x"}) {
            MimeMessage message = single(address);
            assertEquals("Уведомление о ресурсах", message.getSubject());
            // Splitting at the heading phrase leaves the expiry-ordered table before it and the
            // amount-ordered table after it.
            String[] tables = ((String) message.getContent()).split("упорядоченный по остаткам");
            // Each row reads name, then amount with unit, then days left, e.g. Бензол, 7.0л, 5.
            inOrder(tables[0], "Бензол</td><td>7.0л</td><td>5<", "Ацетон</td><td>1.0л</td><td>30<");
            inOrder(tables[1], "Ацетон", "Бензол");
            assertFalse(message.getContent().toString().contains("Снятый"));
        }
    }

    @Test
    void operationsOfTheLastDayNewestFirst() throws Exception {
        DivGroup group = group();
        ResourceInstallation installation = installation(group, "Толуол", 10, 2.0);
        // The operations are two hours, one hour and twenty-five hours old; only the first two
        // fall within the last day.
        String older = operation(installation, 2);
        String newer = operation(installation, 1);
        String tooOld = operation(installation, 25);

        start(ResourceOperationsNotification.class, Map.of("group_ids", "" + group.getId(), "mailing_list", "ops@x"));

        String body = (String) single("ops@x").getContent();
        // The newest row must come first. Each row is found by its operation type, formatted date
        // and resource name.
        inOrder(body, "DOUBLE_CHECK</td><td>" + newer + "</td><td>Толуол", "DOUBLE_CHECK</td><td>" + older + "</td><td>Толуол");
        assertFalse(body.contains(tooOld), body);
    }

    @Test
    void processReportGoesToEachAddress() throws Exception {
        Division division = OdgTestSupport.division("Взвешивание");
        Point point = OdgTestSupport.point(division, PointType.TEXT, "масса");
        // The middle mailing_list entry @@ is not a valid address, yet exactly one mail is still
        // expected at each of the other two.
        ProcessInstance process = OdgTestSupport.start(OdgTestSupport.delegateTemplate(EmailProcessResultsToFix.class, division),
                Map.of("mailing_list", "c@x,@@,d@x"), p -> OdgTestSupport.result(OdgTestSupport.task(p, division), point,
                        r -> r.setSelectedFreeParameter("42")));

        for (String address : new String[]{"c@x", "d@x"}) {
            MimeMessage message = single(address);
            // The subject is the process's string form.
            assertEquals(process.toString(), message.getSubject());
            String text = (String) message.getContent();
            assertTrue(text.contains("Состояние: RUN") && text.contains("Блок: Взвешивание") && text.contains("масса: 42"), text);
        }
    }

    private static void start(Class<?> delegate, Map<String, Object> variables) {
        OdgTestSupport.start(OdgTestSupport.delegateTemplate(delegate), variables, p -> { });
    }

    private static void inOrder(String text, String first, String second) {
        // The second text must start after the start of the first. A missing first text gives -1,
        // and the check fails.
        int at = text.indexOf(first);
        assertTrue(at >= 0 && text.indexOf(second, at) > at, text);
    }

    private static MimeMessage single(String address) {
        // The helper waits until mail for the address has arrived, then requires exactly one
        // message, so duplicates fail.
        OdgTestSupport.await(() -> mail.getReceivedMessagesForDomain(address).length > 0);
        MimeMessage[] messages = mail.getReceivedMessagesForDomain(address);
        assertEquals(1, messages.length);
        return messages[0];
    }

    private static DivGroup group() {
        DivGroup group = new DivGroup();
        DefaultService.getDivisionGroupManagementService().save(group);
        return group;
    }

    private static ResourceInstallation installation(DivGroup group, String name, int daysLeft, double amount) {
        ResourceStoragePosition position = new ResourceStoragePosition();
        position.setDivGroup(group);
        // The position links the installation to its group. The position and expiration are saved
        // before the installation that refers to them.
        resources.save(position);
        Expiration expiration = new Expiration();
        // The expiry is a fixed date daysLeft days from now.
        expiration.setFixedDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysLeft)));
        resources.save(expiration);
        ResourceInstallation installation = new ResourceInstallation();
        installation.setNameOfResource(name);
        installation.setDimensions("л");
        installation.setCurrentValue(amount);
        installation.setResourceStoragePosition(position);
        installation.setExpiration(expiration);
        resources.save(installation);
        return installation;
    }

    /** An operation on the installation the given hours ago; returns its date as the mail shows it. */
    private static String operation(ResourceInstallation installation, int hoursAgo) {
        ResourceOperation operation = new ResourceOperation();
        operation.setResourceInstallation(installation);
        operation.setResourceOperationType(ResourceOperationType.DOUBLE_CHECK);
        operation.setOperationDate(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)));
        resources.save(operation);
        // The date is formatted with the application's own formatter, so it matches the text in
        // the mail.
        return DefaultService.getDateTimeFormatClass().format(operation.getOperationDate());
    }
}
