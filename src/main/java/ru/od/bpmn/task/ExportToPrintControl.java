/*
 * Exports the process's result PDF to print control as a new document version. The DocumentWrapper
 * comes from the joint found for the process. The PDF comes from the latest value of the
 * result_pdf_document point for one of the process's divisions, taking the newest existing .pdf
 * file. That file is copied under a timestamp-prefixed name, unless in test mode, and
 * createDocumentPlace records it. When the point, value or file is missing, a document without a
 * PDF folder is still created, except that a missing PDF file only logs. createDocumentPlace
 * reuses or creates a document, copies the developed docx from the hotseat, fills settings and
 * links it into the wrapper.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.SerialNumberType;
import ru.od.print_control.entity.WatermarkType;
import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.service.DefaultService;

public class ExportToPrintControl extends OdgExternalTask {

  public static final Logger logger = LoggerFactory.getLogger(ExportToPrintControl.class);
  /**
   * Folder for docx copies, each named by a millisecond timestamp such as 1234.docx.
   * createDocumentPlace creates the folder when absent.
   */
  private static final String documentPath = "/srv/assist/docxdocuments/";

  public void setTestMode(boolean testMode) {
    this.testMode = testMode;
  }

  /**
   * When true, the PDF is not copied to the print-control folder, yet the document record is still
   * created with the computed name and folder.
   */
  private boolean testMode = false;


  /**
   * Any copy failure is only logged, for example no hotseat, a missing source or an existing
   * target. The caller then records the docx path only if a file is there.
   */
  private void copyFileFromOffice365(String path) throws IOException {
    try {
      // The hotseat found for the processInstance supplies fullLocalHardDrivePath, the source of
      // the docx copy.
      Word365Hotseat hotseatByProcessInstance = DefaultService.getPrintControlService().findHotseatByProcessInstance(processInstance);
      Files.copy(Paths.get(hotseatByProcessInstance.fullLocalHardDrivePath), Paths.get(path));
    } catch (Exception ex) {
      logger.error("Отсутстствует разработанный документ");
    }
  }

  @Override
  public void odgExecutionRoutine(DelegateExecution delegateExecution) {
    try {
      // The joint gives the DocumentWrapper that receives the new version; without it nothing is
      // exported.
      DivisionTaskToDocumentWrapperJoint divisionTaskToDocumentWrapperJoint = DefaultService.getPrintControlService().findByProcessInstance(processInstance);
      if (divisionTaskToDocumentWrapperJoint == null) {
        logger.error("Путь для выгрузки не выбран");
      } else {
        DocumentWrapper documentWrapper = divisionTaskToDocumentWrapperJoint.getDocumentWrapper();
        // documentBase is the wrapper's current document, whose settings a freshly created
        // document copies and whose version it raises.
        Document documentBase = CreateDocumentStructure.getDocument(documentWrapper);
        // Takes the first point tagged result_pdf_document whose division belongs to one of the
        // process's division tasks; any further matches are ignored.
        Point resultPdfPoint = DefaultService.getPointManagementService().findPointByTag("result_pdf_document").stream()
            .filter(point -> processInstance.getTasks().stream().anyMatch(divisionTask -> divisionTask.getDivision().equals(point.getDivision())))
            .findFirst().orElse(null);
        if (resultPdfPoint == null) { //если нет параметра - не выгружаем файл а в качестве PDF файла выставляем null
          logger.error("Невозможно получить файл в процессе должен быть параметр с тегом result_pdf_document создаем пустую копию");
          createDocumentPlace(documentWrapper, documentBase, null, null);
        } else {

          // Among the process's filled values of that point, takes the one with the highest id.
          DesktopSweepPointV2 desktopSweepPointResultDocument = processInstance.getPoints().stream()
              .filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint().equals(resultPdfPoint)).sorted((o1, o2) -> (int) (o2.getId() - o1.getId())).findFirst().orElse(null);
          if (desktopSweepPointResultDocument != null) {
            // Keeps only names ending in .pdf that exist on disk and takes the one modified last.
            // For example, a.pdf at time 10 and b.pdf at time 20 gives b.pdf.
            File pdfFile = desktopSweepPointResultDocument.getPhotoFileNames().stream().filter(s -> s.endsWith(".pdf")).map(File::new).filter(File::exists).sorted((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified())).findFirst().orElse(null);
            if (pdfFile == null) {
              logger.error("Отсутствует файл для загрузки");
            } else {
              //копировать его на сервер печать контроля в папку
              String filenameStr = new Date().getTime() + pdfFile.getName();
              String onlyPath = "/srv/ftp/printcontrol/PdfToPrint/";
              // The millisecond prefix makes each export's name distinct, so report.pdf at time
              // 1234 becomes 1234report.pdf. REPLACE_EXISTING lets a repeated name overwrite.
              String absolutePath = onlyPath + filenameStr;
              Path target = Paths.get(absolutePath);
              if (!testMode) Files.copy(Paths.get(pdfFile.getAbsolutePath()), target, StandardCopyOption.REPLACE_EXISTING);
              //создать документ и его версию
              createDocumentPlace(documentWrapper, documentBase, filenameStr, onlyPath);
            }
          } else { //если нет значения в котором лежит путь то
            logger.error("Отсутствует значение в котором искать pdf создаем пустую копию");
            createDocumentPlace(documentWrapper, documentBase, null, null);
          }
        }
      }
    } catch (IOException e) {
      // Only IOException is caught and logged here; other runtime exceptions leave the method.
      logger.error("Exception during export to print process", e);
    }
  }

  /**
   * filenameStr and folderPath are null when no PDF was found. A wrapper document with no file
   * path yet is reused as is; otherwise a new document is created. Only the new one inherits
   * settings, version and dates.
   */
  private void createDocumentPlace(DocumentWrapper documentWrapper, Document documentBase, String filenameStr, String folderPath) throws IOException {
    // Reads the same wrapper document as documentBase. One without a file path is treated as
    // prepared in advance and filled in rather than replaced.
    Document externalDocument = CreateDocumentStructure.getDocument(documentWrapper);
    Document document;
    boolean predefinedDocument;
    if (externalDocument != null && externalDocument.getPathToFile() == null) {
      document = externalDocument;
      predefinedDocument = true;
    } else {
      document = new Document();
      predefinedDocument = false;
    }
    // Default for both cases, which a freshly created document with a base later overrides with
    // the base's type.
    document.setSerialNumberType(SerialNumberType.CAN_CREATE_NEW);

    //копируем файл
    File file = new File(documentPath);
    // mkdir creates only the last folder of documentPath.
    if (!file.exists()) {
      file.mkdir();
    }
    // Timestamped target such as /srv/assist/docxdocuments/1234.docx.
    String docxPath = documentPath + "" + new Date().getTime() + ".docx";
    copyFileFromOffice365(docxPath);
    // A failed copy leaves no file, so the docx path is then null.
    document.setPathToDocXFile(new File(docxPath).exists() ? docxPath : null);
    document.setPathToFile(folderPath);

    // Expiry is three years from now and the order start is two weeks from now; both go only to a
    // freshly created document.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.YEAR, 3);
    Calendar calendarFrom = Calendar.getInstance();
    calendarFrom.add(Calendar.WEEK_OF_YEAR, 2);

    if (!predefinedDocument) {

      if (documentBase != null) {//если есть базовый документ заполняем его данными
        document.setSerialNumberType(documentBase.getSerialNumberType());
        document.setWatermarkType(documentBase.getWatermarkType());
        document.setMixture(documentBase.getMixture());
        document.setPrintOnEdge(documentBase.getPrintOnEdge());
        document.setPrintWithoutSerialNumber(documentBase.getPrintWithoutSerialNumber());
        try { //версию увеличиваем на 1
          // A numeric version rises by one, for example 4 becomes 5.
          Long longVal = Long.parseLong(documentBase.getVersion()) + 1;
          document.setVersion(String.valueOf(longVal));
        } catch (NumberFormatException nfe) { //Если версии лежат например 1.3.неизвестно то делаем версию 1.3.неизвестно.1
          document.setVersion(documentBase.getVersion() + ".1");
        }

        document.setStartOrderDate(calendarFrom.getTime());
      } else { //для нового создаем по умолчанию
        document.setSerialNumberType(SerialNumberType.CAN_CREATE_NEW);
        document.setWatermarkType(WatermarkType.DOWNSIDE);
        //Скорее всего это нужно дооределить как то иначе
        document.setMixture(null);
        document.setPrintOnEdge(true);
        document.setVersion("1");
        document.setPrintWithoutSerialNumber(true);
        document.setStartOrderDate(calendarFrom.getTime());
      }
      //всегда даем новую дату истечения срока действия документа
      document.setOutOfOrderDate(calendar.getTime());
    }
    // Saved before it is attached, then saved again after the wrapper, so that the wrapper link
    // and name set in between are stored as well.
    DefaultService.getPrintControlService().save(document);
    document.setDocumentWrapper(documentWrapper);
    // The name is the timestamped PDF file name, or null when no PDF was found.
    document.setDocumentName(filenameStr);
    // Keeps a reused document from being listed twice in the wrapper.
    if (!documentWrapper.getDocumentTestArray().contains(document)) {
      documentWrapper.getDocumentTestArray().add(document);
    }
    DefaultService.getPrintControlService().save(documentWrapper);
    DefaultService.getPrintControlService().save(document);
    logger.debug("Успешно создана версия документа с идентификатором {} ", document.getId());

  }

}
