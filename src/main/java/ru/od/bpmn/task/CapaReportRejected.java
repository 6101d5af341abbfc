/*
 * Turns a rejected CAPA report back into active work. It loads the process instance whose id is in
 * the "odg_process_instance_id" variable and finds that instance's surrogate plan adapter. It then
 * reads the rejection text from the spreadsheet file of the first point whose parent point carries
 * a "rejectreport" tag in any letter case. The adapter's selected Capa has its completion request
 * cleared and is set to APPROVED, then saved, and the notification service is sent the collected
 * text. A missing adapter or missing selected Capa is only logged.
 */
package ru.od.bpmn.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class CapaReportRejected implements JavaDelegate {

    private final Logger logger = LoggerFactory.getLogger(CapaReportRejected.class);

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        // The variable must be a String holding an integer. Another type fails the cast and a
        // non-numeric value throws NumberFormatException, and neither is caught in this method.
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(
                Integer.parseInt((String) delegateExecution.getVariable("odg_process_instance_id")));

        SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = DefaultService
                .getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);

        // Both sides are lowercased, so tags such as "RejectReport" or "xREJECTREPORTx" match.
        // Only the first match in stream order is used.
        DesktopSweepPointV2 rejectReport = processInstance.getPoints()
                .stream()
                .filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint() != null)
                .filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint().getTags() != null)
                .filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint().getTags().toLowerCase().contains("rejectReport".toLowerCase()))
                .findFirst().orElse(null);

        // The reason text stays empty when a reject point exists but has no spreadsheet path, or
        // when reading its file fails at once.
        StringBuilder stringBuilder = new StringBuilder();
        if (rejectReport != null) {
            File file;
            if (rejectReport.getSpreadSheetPath() != null) {
                file = new File(rejectReport.getSpreadSheetPath());
                if (file.exists()) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                        String str;
                        while ((str = in.readLine()) != null) {
                            // readLine strips line terminators, so lines are joined with no
                            // separator: lines "a" and "b" give "ab".
                            stringBuilder.append(str);
                        }
                    } catch (Exception e) {
                        // A read failure is only logged, and any lines read before it stay in the
                        // text that is sent.
                        logger.error(String.format("Error during read %s from desktopSweepPointV2 with id %s", rejectReport.getSpreadSheetPath(), rejectReport.getId()), e);
                    }
                } else {
                    stringBuilder.append("Файл с комментарием не был найден");
                }
            }
        } else {
            stringBuilder.append("Причина не была указана");
        }


        // The Capa is saved before the notification, so if the notification fails the Capa is
        // already APPROVED.
        if (surrogateCapaPlanAdapter != null) {
            Capa selectedCapa = surrogateCapaPlanAdapter.getSelectedCapa();
            if (selectedCapa != null) {
                selectedCapa.setRequestToComplete(false);
                selectedCapa.setCapaState(CapaState.APPROVED);
                DefaultService.getProcessManagementService().save(selectedCapa);
                DefaultService.getNotificationService().capaReportRejected(selectedCapa, stringBuilder.toString(), "Реактивация действия");
            } else {
                logger.error(String.format("selectedCapa from surrogateCapaPlanAdapter with id %s not present", surrogateCapaPlanAdapter.getId()));
            }
        } else {
            logger.error(String.format("SurrogateCapaPlanAdapter for ProcessInstance with id %s not present", processInstance.getId()));
        }


    }
}
