/*
 * Extracts the body text of the newest .docx attached to the process instance's
 * document-production point and stores it as <id>body.txt under /srv/assist/docs. The point is the
 * first one in list order whose parent's tags contain "document_production,". Its photo file names
 * are turned into Files, and FileHelper extracts the body of the latest-modified docx. If no point
 * matches or no docx is listed, nothing is written, and write errors are logged, not thrown.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.od.bpmn.FileHelper;
import ru.selreria.odgassist.model.DesktopSweepPointV2;

public class ConvertDocXToHtml extends OdgExternalTask {

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {

        DesktopSweepPointV2 controlPoints = processInstance.getPoints().stream()
                .filter(
                        r -> r.getParentPoint().getTags() != null
                )
                .filter(
                        r -> r.getParentPoint().getTags().contains("document_production,")
                ).findFirst().orElse(null);
        if (controlPoints == null) {
            return;
        }

        List<File> files = new ArrayList<>();
        controlPoints.getPhotoFileNames().stream().forEach(pathToFile -> {
            File file = new File(pathToFile);
            files.add(file);
        });
        // The suffix test is case-sensitive and needs no dot. File.lastModified returns 0 for a
        // missing file, so a listed but absent docx ranks oldest.
        Optional<File> lastFile = files.stream().filter(file -> file.getName().endsWith("docx"))
                .max(Comparator.comparingLong(f -> f.lastModified()));

        if (lastFile.isPresent()) {
            File lastDocx = lastFile.get();
            String bodyFromFile = FileHelper.getBodyFromFile(lastDocx);
            // Each run overwrites this file, which CopyHtmlWithComment later reads by the same
            // path.
            try (PrintWriter writer = new PrintWriter("/srv/assist/docs/" + processInstance.getId() + "body.txt", "utf-8")) {
                writer.write(bodyFromFile);
            } catch (FileNotFoundException e) {
                logger.error("Ex", e);
            } catch (UnsupportedEncodingException e) {
                logger.error("Ex", e);
            }
        }
    }

    @Override
    public String getName() {
        // Returns a fixed identifier for this task.
        return "ConvertDocXToHtml";
    }
}
