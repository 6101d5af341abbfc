/*
 * Marks the process instance's Word365Hotseat file read-only: it copies the file at the record's
 * local path to a temporary file, writes a read-only-protected version under a new name in the
 * ProcessStage root folder, and points the record at the new file. The stage's download call comes
 * before any file work, and its upload call comes only after the record is saved. FileRoleResetter
 * runs on the protected file before the save. A missing hotseat only logs an error, while any
 * IOException is rethrown unchecked and fails the task.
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
import ru.selreria.odgassist.service.PrintControlService;

public class ChangeToReadOnly extends OdgExternalTask {

    /**
     * Declared here so this task logs under its own class name; it hides the logger inherited from
     * OdgExternalTask.
     */
    public static final Logger logger = LoggerFactory.getLogger(ChangeToReadOnly.class);

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {

        PrintControlService printControlService = DefaultService.getPrintControlService();
        printControlService.findByProcessInstance(processInstance);

        Word365Hotseat hotseatByProcessInstance = printControlService.findHotseatByProcessInstance(processInstance);
        ProcessStage processStage = new ProcessStage(processInstance);
        // A null lookup leaves every file and record untouched, and the task still completes
        // normally after the error is logged.
        if (hotseatByProcessInstance == null) {
            logger.error("No hotseat for process instance");

        } else {
            try {
                processStage.download();

                // The fetched entity is edited in place, and the save below persists the changed
                // name and path.
                Word365Hotseat localVersion = hotseatByProcessInstance;
                String oldPath = localVersion.fullLocalHardDrivePath;
                String newName = processStage.createNameValue(localVersion.localName);

                // The root folder string is joined to the name with no separator added, so the
                // folder value must carry its own trailing slash.
                String newPathAbsolute = processStage.rootFolder + newName;


                // The temp name is built from epoch milliseconds, e.g. /tmp/d1700000000000.docx.
                // Files.copy without REPLACE_EXISTING throws if that file already exists; the
                // IOException fails the task below.
                String newFileName = "/tmp/d" + new Date().getTime() + ".docx";
                Path newFile = Paths.get(newFileName);
                Files.copy(Paths.get(oldPath), newFile);

                // The document is read from the temporary copy, not from oldPath, so opening the
                // output stream cannot truncate the source even when the new path equals the old
                // one.
                try (FileInputStream fileInputStream = new FileInputStream(newFileName)) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(newPathAbsolute)) {
                        XWPFDocument xwpfDocument = new XWPFDocument(fileInputStream);
                        // Only the document settings change to enforce read-only protection; the
                        // body content is written out as it was read.
                        xwpfDocument.enforceReadonlyProtection();
                        xwpfDocument.write(fileOutputStream);
                    }
                }
                // This delete runs only after the protected file is fully written; an exception
                // above leaves the temporary copy in /tmp.
                Files.delete(newFile);
                logger.debug("Write to file {} ", newPathAbsolute);

                // The resetter works on the newly written file, so it must run after the write and
                // before the record is repointed and uploaded.
                new FileRoleResetter(newPathAbsolute, localVersion).run();


                localVersion.localName = newName;
                localVersion.fullLocalHardDrivePath = newPathAbsolute;
                DefaultService.getPrintControlService().save(localVersion);
                processStage.upload();


            } catch (IOException e) {
                // Wrapping the IOException lets a copy, read, write or transfer failure escape the
                // routine and fail the task instead of completing it silently.
                throw new RuntimeException("Exception during refresh ", e);
            }
        }

    }

    /**
     * Writes a one-paragraph docx holding the given text only when nothing exists at the path, so
     * an existing file keeps its content. A write failure is only printed, so the returned path
     * may not exist.
     */
    private String createFileIfNo(String fullPath, String text) {
        File file = new File(fullPath);
        if (!file.exists()) {

            XWPFDocument xwpfDocument = new XWPFDocument();
            XWPFParagraph paragraph = xwpfDocument.createParagraph();
            XWPFRun run = paragraph.createRun();
            run.setText(text);
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(fullPath)) {
                    xwpfDocument.write(fileOutputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return fullPath;
    }
}
