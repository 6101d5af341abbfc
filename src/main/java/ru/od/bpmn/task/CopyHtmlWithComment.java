/*
 * Publishes the stored body text of the document-production point as a timestamped .html file and
 * attaches it to that point. It reads /srv/assist/docs/<id>body.txt, the file ConvertDocXToHtml
 * writes, and creates it empty first if it is absent so the copy always has a source. The copy's
 * path is appended to the point's photo file names, and the point is saved through the result
 * management service. The formatted timestamp used in the name is kept for getDate.
 */
package ru.od.bpmn.task;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.od.bpmn.FileHelper;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.service.DefaultService;

public class CopyHtmlWithComment extends OdgExternalTask {

    /**
     * Set on every run that finds the point; it stays null until a run reaches the formatting
     * step.
     */
    private String date;

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        DesktopSweepPointV2 controlPoints = processInstance.getPoints().stream()
                .filter(
                        r -> r.getParentPoint().getTags() != null
                ).filter(
                        r -> r.getParentPoint().getTags().contains("document_production,")
                ).findFirst().orElse(null);
        if (controlPoints == null) {
            return;
        }

        Path pathToHTMLFile = Paths.get("/srv/assist/docs/" + processInstance.getId() + "body.txt");

        if (!pathToHTMLFile.toFile().exists()) {
            try (PrintWriter writer = new PrintWriter("/srv/assist/docs/" + processInstance.getId() + "body.txt", "utf-8")) {
                writer.write("");
            } catch (FileNotFoundException e) {
                logger.error("Ex", e);
            } catch (UnsupportedEncodingException e) {
                logger.error("Ex", e);
            }
        }

        // The name has one-second resolution, so two runs within the same second target the same
        // destination, and the outcome then depends on FileHelper.copyFile.
        String pattern = "dd-MM-yyyy HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        date = simpleDateFormat.format(new Date());
        String pathAtServei = "/srv/assist/docs/Замечания_от_" + date + ".html";
        Path path2DEstination = Paths.get(pathAtServei);

        FileHelper.copyFile(pathToHTMLFile, path2DEstination);
        // The list is changed in place before the save, so the html path becomes one of the
        // point's files. ConvertDocXToHtml ignores it because it keeps only names ending in docx.
        controlPoints.getPhotoFileNames().add(pathAtServei);
        DefaultService.getResultManagementService().saveResult(controlPoints);

    }

    public String getDate() {
        return date;
    }
}
