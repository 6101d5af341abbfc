/*
 * Emails an HTML table of resource operations dated within the last day, for the installations in
 * the given groups that have no removal date. Installations are gathered through each group's
 * storage positions. Each installation's operations are then fetched one at a time and filtered by
 * date. The results are merged into one list ordered by descending id, and the same body is sent
 * to each address in processUserEmails.
 */
package ru.od.bpmn.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;

public class ResourceOperationsNotification extends EmailResourceStatus {

    @Override
    void processInformationAboutGroupsToEmails(final List<DivGroup> group, final List<String> processUserEmails,
                                               final DelegateExecution execution) {
        final List<ResourceInstallation> installations = new ArrayList<>();
        ResourceManagementService resourceManagementService = DefaultService.getResourceManagementService();
        group.forEach(g -> {
            List<ResourceStoragePosition> resourceStoragePositions = resourceManagementService.getResourceStoragePositions(g);
            for (ResourceStoragePosition resourceStoragePosition : resourceStoragePositions) {
                installations.addAll(resourceManagementService.getResourceInstallations(resourceStoragePosition));
            }
        });

        // Only installations without a removal date are queried for operations; the final row
        // order comes from the id sort below, not from this expiry order.
        final List<ResourceInstallation> expirationDateList = installations.stream().filter(ri -> ri.getRemovalDate() == null)
                .sorted((final ResourceInstallation o1, final ResourceInstallation o2) -> Double.compare(o1.getExpireTime(), o2.getExpireTime()))
                .collect(Collectors.toList());

        // The cutoff is one day before now in the default time zone, e.g. a run at 10:00 covers
        // operations after 10:00 the previous day. after() is strict, so an operation stamped
        // exactly at the cutoff is left out.
        final Calendar dayAgo = Calendar.getInstance();
        dayAgo.add(Calendar.DAY_OF_YEAR, -1);

        final StringBuilder message = new StringBuilder();
        final List<ResourceOperation> operations = new ArrayList<>();
        for (final ResourceInstallation ri : expirationDateList) {
            final List<ResourceOperation> collect = resourceManagementService.getResourceOperations(ri)
                    .stream()
                    .filter((o) -> o.getOperationDate().after(dayAgo.getTime()))
                    .collect(Collectors.toList());
            operations.addAll(collect);
        }
        // Descending id order: o2 minus o1 is positive when o2 has the larger id, so id 42 is
        // listed before id 17.
        operations.sort((o1, o2) -> (int) (o2.getId() - o1.getId()));
        message.append("<html><body>");
        message.append("<h2>Статус операций по ресурсам за последние сутки</h2><table border=\"1\" width=\"100%\">");
        message.append("<tr><td>Тип операции</td><td>Дата операции</td><td>Имя ресурса</td></tr>");
        for (final ResourceOperation rop : operations) {
            message.append("<tr><td>");
            message.append(rop.getResourceOperationType()).append("</td><td>");
            // Dates use the shared formatter from DefaultService; the resource column uses the
            // installation's toString.
            message.append(DefaultService.getDateTimeFormatClass().format(rop.getOperationDate())).append("</td><td>");
            message.append(rop.getResourceInstallation().toString()).append("</td></tr>");
        }
        message.append("</table>");
        message.append("</body></html>");

        // A table with only its header row is still sent when no operation falls inside the
        // window.
        for (final String email : processUserEmails) {
            DefaultService.getNotificationService().sendMessage(message.toString(), "Уведомление о ресурсах", email);
        }
    }

}
