/*
 * Renders the process report through XReportProcessTemplate into memory and sends the text to each
 * address in the mailing_list variable, with the process's string form as the second argument.
 */
package ru.od.bpmn.task;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.od.odg_assist.resource_type_process_ui.util.XReportProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

public class EmailProcessResultsToFix extends OdgExternalTask {
    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            XReportProcessTemplate.writeProcessToStream(processInstance.getId(), outputStream, this.getClass());
            outputStream.close();
            // The bytes are decoded with the platform default charset.
            String text = new String(outputStream.toByteArray());

            String mails = "" + delegateExecution.getVariable("mailing_list");
            // Pieces are not trimmed, so an address written after ", " keeps its leading space.
            List<String> emails = Arrays.stream(mails.split(",")).collect(Collectors.toList());
            for (String email : emails) {
                DefaultService.getNotificationService().sendMessage(text, processInstance.toString(), email);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
