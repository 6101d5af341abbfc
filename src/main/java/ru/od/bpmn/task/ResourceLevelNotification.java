/*
 * Builds one HTML email listing every resource installation in the given groups that has no
 * removal date, and sends the same body to each address in processUserEmails. Installations are
 * gathered by walking each group's storage positions through the resource management service; the
 * execution argument is not read. The list is shown twice, first ordered by expire time and then
 * by remaining value. The second order comes from sorting the same list in place, so the first
 * table must be written before that sort.
 */
package ru.od.bpmn.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;

public class ResourceLevelNotification extends EmailResourceStatus {

    @Override
    void processInformationAboutGroupsToEmails(final List<DivGroup> group, final List<String> processUserEmails,
            final DelegateExecution execution) {
        // Accumulates installations across all groups and their storage positions; addAll keeps
        // duplicates if two positions return the same installation.
        final List<ResourceInstallation> installations = new ArrayList<>();
        ResourceManagementService resourceManagementService = DefaultService.getResourceManagementService();
        group.forEach(g -> {
            List<ResourceStoragePosition> resourceStoragePositions = resourceManagementService
                    .getResourceStoragePositions(g);
            for (ResourceStoragePosition resourceStoragePosition : resourceStoragePositions) {
                installations
                        .addAll(resourceManagementService.getResourceInstallations(resourceStoragePosition));
            }
        });

        // Installations that have a removal date are dropped, so only those still in place are
        // reported. The ascending comparison puts the soonest expiry first, e.g. expire times 3.0
        // and 10.0 are listed 3.0 then 10.0.
        final List<ResourceInstallation> expirationDateList = installations.stream()
                .filter(ri -> ri.getRemovalDate() == null)
                .sorted((final ResourceInstallation o1, final ResourceInstallation o2) -> {
                    return Double.compare(o1.getExpireTime(), o2.getExpireTime());
                }).collect(Collectors.toList());

        final StringBuilder message = new StringBuilder();
        message.append("<html><body>");
        message.append("<h2>Статус ресурсов упорядоченный по сроку годности</h2>");
        message.append("<table border=\"1\" width=\"100%\">");
        message.append("<tr><td>Наименование</td><td>Осталось</td><td>До истечения срока (дней)</td></tr>");
        expirationDateList.forEach((final ResourceInstallation ri) -> {
            message.append("<tr><td>");
            message.append(ri.toString()).append("</td><td>");
            final String dims = ri.getDimensions();
            // The unit is appended right after the value with no space, e.g. 2.5 and "kg" give
            // "2.5kg"; a null unit prints as "-".
            message.append(ri.getCurrentValue()).append(dims == null ? "-" : dims).append("</td><td>");
            message.append(ri.getExpireTimeDays()).append("</td></tr>");
        });
        message.append("</table>");

        message.append("<h2>Статус ресурсов упорядоченный по остаткам</h2>");
        // Reorders the same list in place by ascending remaining value, so the smallest stock
        // comes first; the first table has already been written from the expiry order.
        expirationDateList.sort(Comparator.comparingDouble(ResourceInstallation::getCurrentValue));
        message.append("<table border=\"1\" width=\"100%\">");
        message.append("<tr><td>Наименование</td><td>Осталось</td><td>До истечения срока (дней)</td></tr>");
        expirationDateList.forEach((final ResourceInstallation ri) -> {
            message.append("<tr><td>");
            message.append(ri.toString()).append("</td><td>");
            final String dims = ri.getDimensions();
            message.append(ri.getCurrentValue()).append(dims == null ? "-" : dims).append("</td><td>");
            message.append(ri.getExpireTimeDays()).append("</td></tr>");
        });
        message.append("</table></body></html>");
        // The body is built once, and the identical text is sent separately to each address; an
        // empty address list sends nothing.
        for (final String email : processUserEmails) {
            DefaultService.getNotificationService().sendMessage(message.toString(), "Уведомление о ресурсах", email);
        }
    }

}
