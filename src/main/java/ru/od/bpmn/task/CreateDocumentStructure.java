/*
 * Chooses a source docx for the process instance, copies it to /srv/assist/docs/<id>.docx unless
 * that copy already exists, and uploads the source through ProcessStage. With no linked document
 * wrapper, the source is a template in /srv/templates picked by the first selected parameter of
 * the point tagged "document_structure_selection,". With a wrapper, the source is the stored docx
 * path of that wrapper's highest-id Document. Each missing piece falls back to a generated
 * one-paragraph placeholder, and a final isFile check swaps in another placeholder. A failed
 * upload is retried once and then only printed.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.FileHelper;
import ru.od.bpmn.util.ProcessStage;
import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.repository.DocRepository;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.service.DefaultService;

public class CreateDocumentStructure extends OdgExternalTask {

    public static final Logger logger = LoggerFactory.getLogger(CreateDocumentStructure.class);

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {

        DivisionTaskToDocumentWrapperJoint divisionTaskToDocumentWrapperJoint
                = DefaultService.getPrintControlService().findByProcessInstance(processInstance);
        // This value stays when no branch below assigns a path, such as a parameter with an empty
        // name or one rejected by isInsideFolder.
        String fullPath = "///";
        if (divisionTaskToDocumentWrapperJoint == null) {
            logger.debug("Не был выбран ии один документ для разработки из документа");
            DesktopSweepPointV2 controlPoint = processInstance.getPoints().stream()
                    .filter(
                            r -> r.getParentPoint().getTags() != null
                    ).filter(
                            r -> r.getParentPoint().getTags().contains("document_structure_selection,")
                    ).findFirst().orElse(null);
            logger.debug("Контрольная точка {} ", controlPoint);
            ParameterStringParameters selectedPPointParameter = null;
            if (controlPoint != null) {
                // Only the first selected parameter is used; any further selections are ignored.
                selectedPPointParameter = controlPoint.getSelectedParameters().stream().findFirst().orElse(null);
            }
            logger.debug("Параметр выбран {} ",selectedPPointParameter);
            String docName = "";
            String serverPath = "/srv/templates/";
            if (selectedPPointParameter != null) {

                // Three exact, case-sensitive names map to fixed template files. Any other
                // non-empty name is used as a file name with ".docx" appended.
                if (selectedPPointParameter.getName().equals("Шаблон МА")) {
                    docName = "metodic.docx";
                    fullPath = serverPath + docName;
                }else
                    if (selectedPPointParameter.getName().equals("Шаблон ЗФ")) {
                        docName = "ZF.docx";
                        fullPath = serverPath + docName;
                    }else
                        if (selectedPPointParameter.getName().equals("Шаблон СОП")) {
                            docName = "sop.docx";
                            fullPath = serverPath + docName;
                        }else
                            if (!selectedPPointParameter.getName().isEmpty()){
                                docName = selectedPPointParameter.getName()  + ".docx";
                                // A name such as "../x" gives "/srv/templates/../x.docx", which
                                // normalizes to "/srv/x.docx" outside the template folder. It is
                                // refused, so fullPath keeps its default.
                                if (isInsideFolder(serverPath, docName)) {
                                    fullPath = serverPath + docName;
                                } else {
                                    logger.warn("Имя шаблона выходит за пределы каталога шаблонов {} ", docName);
                                }

                            }
            } else {
                // This case also covers a missing point, since the parameter then stays null.
                fullPath = createFileIfNo("/srv/assist/nodelectparam.docx","Не был выбран шаблон файла");
            }

        } else {
            Document documetn = getDocument(divisionTaskToDocumentWrapperJoint);
            logger.debug("Документ для разработки документа был {} ", documetn);
            if(documetn!=null) {
                if (documetn.getPathToDocXFile() != null) {
                    fullPath = documetn.getPathToDocXFile();
                    logger.debug("Путь определен из сохраненного в docx {} ",fullPath);
                } else {
                    String fullPathLocal = "/srv/assist/empty.docx";
                    String docXNotExitInfo = "У данного документа отсутствует версия в формате docx. Создан пустой файл";
                    // Placeholder files are created once and reused, so their text is whatever was
                    // written at first creation.
                    fullPath = createFileIfNo(fullPathLocal, docXNotExitInfo);
                    logger.debug("Путь определен из автогенерированного, так как docx отсутвовал {} ",fullPath);
                }
            }else{
                String fullPathLocal = "/srv/assist/no_file_version.docx";
                String docXNotExitInfo = "У выбранного элемента нет версии документа";
                fullPath = createFileIfNo(fullPathLocal, docXNotExitInfo);
                logger.debug("Путь определен из автогенерированного, так как docx отсутвовал {} ",fullPath);
            }
        }
        // Any resolved path that is not a file on disk, such as the default "///", is replaced by a
        // placeholder, so the copy and upload always get a file.
        File file = new File(fullPath);
        if(!file.isFile()){
            String fullPathLocal = "/srv/assist/nofileonserver.docx";
            String docXNotExitInfo = "Необходимый файл отсутствует на сервере";
            fullPath = createFileIfNo(fullPathLocal, docXNotExitInfo);
        }
        Path sourcePath = Paths.get(fullPath);

        String fullPathToFileCopy =   "/srv/assist/docs/" + processInstance.getId()+ ".docx";
        Path destinationFile = Paths.get(fullPathToFileCopy);

        // An existing per-instance copy is kept, so rerunning the task never replaces a document
        // already being worked on.
        if (!new File(fullPathToFileCopy).exists()) {
            FileHelper.copyFile(sourcePath, destinationFile);
        }
        ProcessStage processStage = new ProcessStage(processInstance);
        try {
            // The upload sends the resolved source file, not the per-instance copy made above.
            processStage.uploadFile(sourcePath.toFile());
        } catch (IOException e) {
            e.printStackTrace();
            // A second failure is only printed, so the task still completes without an upload.
            try {
                processStage.uploadFile(sourcePath.toFile());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Delegates to the wrapper overload, which picks the wrapper's newest Document or null.
     */
    public static Document getDocument(DivisionTaskToDocumentWrapperJoint divisionTaskToDocumentWrapperJoint) {

        DocumentWrapper documentWrapper = divisionTaskToDocumentWrapperJoint.getDocumentWrapper();

        Document document = getDocument(documentWrapper);
        return document;
    }

    /**
     * Fetches DocRepository from the application context on every call. The comparator orders ids
     * descending, so for ids 3 and 7 it returns 7, and an empty result gives null.
     */
    public static Document getDocument(DocumentWrapper documentWrapper) {

        DocRepository documentBeanRepository =
                DefaultService.getApplicationContext().
                        getBean(DocRepository.class);
        Document document = documentBeanRepository.findByDocumentWrapper(documentWrapper).stream()
                .sorted((a, b) -> (int) (b.getId() - a.getId())).findFirst().orElse(null);
        return document;
    }


    /**
     * The candidate path is built by the same string concatenation the caller uses. Normalizing
     * resolves ".." segments before the prefix test, and the folder itself is rejected. A string
     * the platform cannot parse as a path returns false.
     */
    private static boolean isInsideFolder(String baseFolder, String name) {
        try {
            Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
            Path candidate = Paths.get(baseFolder + name).toAbsolutePath().normalize();
            return candidate.startsWith(base) && !candidate.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Writes a one-paragraph docx with the text only when nothing exists at the path, so a
     * placeholder keeps its first content. A write failure is only printed, and the path is
     * returned either way.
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
