/*
 * Attaches a PDF to the current process as a new result when the engine runs this task. It picks
 * the result_pdf_document point that belongs to one of the process's divisions, and fetches the
 * PDF named by the process's hotseat record through RestOneDriveAPI's shared instance. The file
 * path goes into a new result made by the system user. That result is saved, then linked to the
 * matching division task and to the process, and both owners are saved in turn.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.controller.RestOneDriveAPI;
import ru.selreria.odgassist.controller.RestOneDriveAPIInterface;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

public class CreatePDFToPrintControl extends OdgExternalTask {
    public final static Logger logger = LoggerFactory.getLogger(CreatePDFToPrintControl.class);

    private static final String documentPath = "/srv/assist/docxdocuments/";

    public void setTestMode(boolean test) {
        testMode = test;
    }

    private boolean testMode = false;
    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        // Of all points tagged result_pdf_document, only those whose division has a task in this
        // process qualify; the first one in stream order is used, and without one only an error is
        // logged.
        Point point = DefaultService.getPointManagementService()
                .findPointByTag("result_pdf_document").stream()
                .filter(point1 -> processInstance.getTasks().stream()
                .anyMatch(divisionTask1 -> divisionTask1.getDivision().equals(point1.getDivision())))
                .findFirst().orElse(null);
        if(point == null) {
            logger.error("Невозможно получить файл в процессе должен быть параметр с тегом result_pdf_document создаем пустую копию");
        } else {
            Word365Hotseat hotseatByProcessInstance = DefaultService.getPrintControlService().findHotseatByProcessInstance(processInstance);
            RestOneDriveAPIInterface restOneDriveAPI = RestOneDriveAPI.getInstance();
            try {
                // A download failure surfaces as IOException, which is rethrown unchecked below,
                // so the task fails instead of going on without a result.
                File file = restOneDriveAPI.getPdf(hotseatByProcessInstance.remoteName);
                logger.debug("New pdf file {} ", file);

                // This finds the task for the chosen point's division; the filter that chose the
                // point already ensured such a task exists.
                DivisionTask divisionTask = processInstance.getTasks().stream()
                        .filter(a -> a.getDivision().equals(point.getDivision()))
                        .findFirst().orElse(null);
                DesktopSweepPointV2 desktopSweepPointV2 = new DesktopSweepPointV2();
                desktopSweepPointV2.setParentPoint(point);
                desktopSweepPointV2.setMaker(DefaultService.getMasterUserManagementService().findByLoginName("system").getAccessedUser());
                desktopSweepPointV2.getPhotoFileNames().add(file.getAbsolutePath());
                desktopSweepPointV2.setFixDate(new Date());
                // The result is saved before it is added to the division task and the process,
                // which are then saved themselves.
                DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);
                logger.debug("New pdf fix result {} ", desktopSweepPointV2.getId());
                divisionTask.getTaskResults().add(desktopSweepPointV2);
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                processInstance.getPoints().add(desktopSweepPointV2);
                DefaultService.getProcessManagementService().update(processInstance);
                logger.debug("New point pdf fix result {} ", "Add to processes");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
