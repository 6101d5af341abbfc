/*
 * Removes document protection from the Word file of a process instance's hotseat and resets the
 * file's roles. After ProcessStage.download, the file at fullLocalHardDrivePath is copied to /tmp.
 * The copy is parsed with Apache POI, written back over the original with protection enforcement
 * removed, and then deleted. FileRoleResetter runs next, and ProcessStage.upload ends the step.
 * IOExceptions are wrapped in a RuntimeException, so the task fails.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.task.file_resetter.FileRoleResetter;
import ru.od.bpmn.util.ProcessStage;
import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.service.DefaultService;

public class ChangeToEditable extends OdgExternalTask {
    public static final Logger logger = LoggerFactory.getLogger(ChangeToEditable.class);

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {


        DefaultService.getPrintControlService().findByProcessInstance(processInstance);
        ProcessStage stageController = new ProcessStage(processInstance);


        Word365Hotseat hotseatByProcessInstance = DefaultService.getPrintControlService().findHotseatByProcessInstance(processInstance);
        // Without a hotseat the task only logs, and neither download nor upload runs.
        if (hotseatByProcessInstance == null) {
            logger.error("No hotseat for process instance");
        } else {
            try {

                stageController.download();

                String fullLocalHardDrivePath = hotseatByProcessInstance.fullLocalHardDrivePath;

                // The temporary copy is named from the current epoch milliseconds, as
                // "/tmp/d<millis>.docx". If that name already exists, Files.copy throws an
                // IOException, which fails the task below.
                String srcPath = "/tmp/d"+new Date().getTime() + ".docx";

                Path copied = Paths.get(srcPath);
                Path originalPath = Paths.get(fullLocalHardDrivePath);
                Files.copy(originalPath, copied);

                // rewrite the original from the copy without document protection
                try (FileInputStream in = new FileInputStream(srcPath)) {
                    // The original is opened for writing only after the copy has been parsed, so
                    // a document that cannot be read is left as it was.
                    XWPFDocument xwpfDocument = new XWPFDocument(in);
                    xwpfDocument.removeProtectionEnforcement();
                    try (FileOutputStream out = new FileOutputStream(fullLocalHardDrivePath)) {
                        xwpfDocument.write(out);
                    }
                }
                // The copy is deleted only when the rewrite succeeds. An exception before this
                // line leaves it in /tmp.
                Files.delete(copied);

                new FileRoleResetter(hotseatByProcessInstance).run();

                stageController.upload();
            } catch (IOException e) {
                // Wrapped unchecked because odgExecutionRoutine declares no checked exceptions.
                throw new RuntimeException("Exception during refresh ", e);
            }
        }
    }

    /**
     * Writes a new document holding one paragraph with the given value, only when no file exists
     * at the path. An existing file is left untouched. A write failure is only printed, and the
     * path is returned either way.
     */
    private String createFileIfNo(String pathname, String value) {
        File oldfile = new File(pathname);
        if (!oldfile.exists()) {
            XWPFDocument xwpfDocument = new XWPFDocument();
            XWPFParagraph paragraph = xwpfDocument.createParagraph();
            XWPFRun run = paragraph.createRun();
            run.setText(value);
            try {
                try (FileOutputStream out = new FileOutputStream(pathname)) {
                    xwpfDocument.write(out);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pathname;
    }


}
