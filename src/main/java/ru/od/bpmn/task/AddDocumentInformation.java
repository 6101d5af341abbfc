/*
 * Adds a process's document properties, a participant table and a report link to its Word
 * document, then sends the file back through the process stage. odgExecutionRoutine downloads the
 * file, parses a temporary copy with Apache POI, edits it in memory and writes it over the
 * original before uploading. createPageInformationBasedOnJoint fills header placeholders with the
 * document name and adds a property summary to the first body paragraph. createFirstPageFooter
 * builds the participant table twice, once in a first-page footer and once at the end of the body.
 * For each table row, processTable derives an MD5-based signature string and stores it as a
 * DocumentSignature unless a record with that string already exists.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.task.file_resetter.FileRoleResetter;
import ru.od.bpmn.util.ProcessStage;
import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.Word365Hotseat;
import ru.od.print_control.entity.WorkGroup;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.model.signatures.DocumentSignature;
import ru.selreria.odgassist.service.DefaultService;

/**
 * processInstance, which several methods here read, comes from OdgExternalTask, and
 * odgExecutionRoutine is the entry point it calls.
 */
public class AddDocumentInformation extends OdgExternalTask {

    public static final Logger logger = LoggerFactory.getLogger(AddDocumentInformation.class);

    @Override
    public void odgExecutionRoutine(DelegateExecution execution) {


        logger.debug("Begin footer generation");
        DefaultService.getPrintControlService().findByProcessInstance(this.processInstance);
        // The stage wraps the same process instance: download runs before the file is read and
        // upload runs after it has been rewritten.
        ProcessStage processStage = new ProcessStage(processInstance);
        Word365Hotseat hotseat = DefaultService.getPrintControlService().findHotseatByProcessInstance(this.processInstance);
        // Without a hotseat there is no local path to edit, so the task ends here with no
        // download, write or upload.
        if(hotseat==null) {
            logger.error("No hotseat for process instance");
            return;
        }
         try {
            logger.debug("Footer ensure last version");
            processStage.download();
            logger.debug("Footer ensured last version");




            String fullLocalHardDrivePath = hotseat.fullLocalHardDrivePath;
             String tmpPath = "/tmp/d" + 
                    new Date().getTime() + ".docx";
                Path target = Paths.get(tmpPath);
                logger.debug("Copy to  target {} ", target);
                // The document is read from this copy, deleted once the original is rewritten.
                // Files.copy without REPLACE_EXISTING throws if the target exists, so the
                // millisecond timestamp gives each run its own name.
                Files.copy(Paths.get(fullLocalHardDrivePath), target );
            logger.debug("Footer Create temp") ;



                // The original file is opened for writing only after the document has been
                // parsed and edited, so a failure before that leaves it as it was.
                try (FileInputStream tmpPathInputStream = new FileInputStream(tmpPath)) {

                    logger.debug("Footer open document {} ", tmpPath) ;
                    XWPFDocument document = new XWPFDocument(tmpPathInputStream);

                    // Enforced read-only protection is lifted for the edits and enforced again
                    // before writing, so the saved file keeps the protection state it was read
                    // with.
                    boolean hasProtection = document.isEnforcedReadonlyProtection();
                    if (hasProtection) {
                        logger.debug("Remove protection");
                        document.removeProtectionEnforcement();
                 }


                    // A null joint skips the property summary and header replacement, but the
                    // participant tables and report link are still added.
                    DivisionTaskToDocumentWrapperJoint byProcessInstance = DefaultService.getPrintControlService().findByProcessInstance(this.processInstance );
                    if(byProcessInstance != null) {
                        createPageInformationBasedOnJoint(document, byProcessInstance.getDocumentWrapper());
                    }
                    createFirstPageFooter(document, processInstance);


                    if (hasProtection) {
                        document.enforceReadonlyProtection();
                    }

                    logger.debug("Write to {} ", fullLocalHardDrivePath) ;
                    // Truncates and rewrites the original path in place with the edited document.
                    try (FileOutputStream fullLocalHardDrivePathOutputStream = new FileOutputStream(fullLocalHardDrivePath)) {
                        document.write(fullLocalHardDrivePathOutputStream);
                    }
                    new FileRoleResetter(hotseat).run();

                }
                Files.delete(target);
                // Upload runs only after try-with-resources has closed both streams, so the
                // rewritten file is complete on disk. Any IOException earlier skips the upload and
                // fails the task.
                processStage.upload();
        }catch (IOException e) {
            // Wrapping the IOException in an unchecked exception makes the whole task fail rather
            // than continue.
            throw new RuntimeException("Exception during refresh ", e);
         }

    }

    /**
     * Records are deduplicated by signature string alone: if any DocumentSignature with this exact
     * string exists, nothing is saved, so a second call with the same string is a no-op.
     */
    private void createSignature(DivisionTaskToDocumentWrapperJoint dtdwj, MasterUser mu, String sign, DivisionTask  divisionTask, Word365Hotseat word365Hotseat) {
        if ( DefaultService.getDocumentSignatureService().getByDocumentSignature (sign).size() == 0 ) {
            //No such signatures
            DocumentWrapper documentWrapper = dtdwj.getDocumentWrapper();
            Document document = CreateDocumentStructure.getDocument(documentWrapper);
            DocumentSignature ds = new DocumentSignature();
            ds.setProcessInstance( this.processInstance );
            ds.setMasterUser(mu);
            ds.setDivisionTask(divisionTask);
            ds.setWord365Hotseat(word365Hotseat);
            ds.setSignature( sign );
            ds.setDocumentWrapper(documentWrapper);
            ds.setDocument(document);
            DefaultService.getDocumentSignatureService().save(ds);
        }
    }

    /**
     * Builds a property summary from the wrapper's Document and writes it into the first body
     * paragraph, and replaces the document-name label in every header's paragraphs and table cells
     * with the root document name.
     */
    public static void createPageInformationBasedOnJoint(XWPFDocument document, DocumentWrapper documentWrapper) {

        Document printControlDocument = CreateDocumentStructure.getDocument(documentWrapper);
        List<XWPFParagraph> paragraphs = document.getParagraphs();

        XWPFParagraph p;
        // A document with no body paragraphs gets one, so the summary always has a paragraph to go
        // into.
        if (paragraphs.isEmpty()) {
            p = document.createParagraph();
        } else {
           p = paragraphs.get(0);
        }
        if (printControlDocument != null) {
         String docName = documentWrapper.getRootDocName();
         String docVersion = printControlDocument.getVersion();
         String startOrderDate;
         // A missing start or review date is shown as a fixed "undefined" text instead of a
         // formatted date.
         Date startOrderDate1 = printControlDocument.getStartOrderDate();
         if(startOrderDate1 != null) {
             startOrderDate = DefaultService.getDateFormatClass().format(startOrderDate1);
         } else {
             startOrderDate = "Не определено";
         }
            String outOfOrderDate ;
            Date outOfOrderDate1 = printControlDocument.getOutOfOrderDate();
            if(outOfOrderDate1 != null) {
                outOfOrderDate = DefaultService.getDateFormatClass().format(outOfOrderDate1);
            } else {
                outOfOrderDate = "Не определено";
            }
            List<String> groups = new ArrayList<>();
            // The parent walk stops after 20 groups, so a group chain that loops back on itself
            // still ends.
            int groupLevelLimit = 20;
            int l = 0;
            WorkGroup workGroup = documentWrapper.getWorkGroup();

            while (workGroup != null && l<groupLevelLimit) {
                // Each parent is put in front, so the path reads from the outermost group inward:
                // a wrapper group B whose parent is A gives the list [A, B] and the path "A/B".
                groups.add(0, workGroup.getGroupName());
                workGroup = workGroup.getWorkGroup();
                l++;
            }
            String path = groups.stream().collect(Collectors.joining("/"));

            // update header table
            for (XWPFHeader xwpfHeader : document.getHeaderList()) {
                // Only paragraphs lying directly in the header are taken here; paragraphs inside
                // header tables are handled cell by cell below.
                List<XWPFParagraph> xwpfParagraphs = xwpfHeader.getBodyElements().stream()
                        .filter(e -> (e instanceof XWPFParagraph))
                        .map(e -> (XWPFParagraph) e)
                        .collect(Collectors.toList());
                processParagraphDocumentName(docName, xwpfParagraphs);
                for(XWPFTable table:xwpfHeader.getTables()){
                    for(XWPFTableRow row: table.getRows()){
                        for(XWPFTableCell tableCell: row.getTableCells()){
                            processParagraphDocumentName(docName, tableCell.getParagraphs());
                            // After the paragraph pass, a cell whose combined text still contains
                            // the label loses all its paragraphs, removed from the end so indexes
                            // stay valid, and gets the name as plain text.
                            if (tableCell.getText().contains("Название документа")){
                                for(int j=tableCell.getParagraphs().size() - 1; j>=0; j--) {
                                    tableCell.removeParagraph(j);
                                }
                                tableCell.setText(docName);
                             }
                         }
                    }
                }
            }
          // The summary is added as a new run at the end of the first paragraph, after any text it
          // already holds.
          p.createRun().setText(String.format("Название документа: %s \r\n " +
                     "Версия документа: %s \r\n" +
                     "Дата введения в действие: %s \r\n" +
                     "Дата пересмотра: %s \r\n" +
                     "Путь хранения документа в контроле печати: %s",
                    docName, docVersion, startOrderDate, outOfOrderDate, path) );

        } else {
        p.createRun().setText("Свойства документа не настроены");
        }



    }

    private static void processParagraphDocumentName(String docName, List<XWPFParagraph> xwpfParagraphs) {
        for(XWPFParagraph xwpfParagraph : xwpfParagraphs){
            // The runs' text is joined first because Word can split one label across several runs,
            // which a per-run check would miss.
            String text = xwpfParagraph.getRuns().stream().map(r -> r.text()).collect(Collectors.joining());
            if (text.contains("Название документа")) {
                // Runs are removed from the last index down so removing one does not shift the
                // ones still to be removed; the original run formatting is lost and the name gets
                // a default run.
                for(int i = xwpfParagraph.getRuns().size() - 1; i >= 0; i--) {
                    xwpfParagraph.removeRun(i);
                }
                xwpfParagraph.createRun().setText(docName);

            }
        }
    }


    /**
     * Matches three percent signs, one or more Latin letters and three percent signs, for example
     * "%%%Name%%%".
     */
    Pattern pattern = Pattern.compile("%%%[A-Za-z]{1,}%%%");

    /**
     * Picks the completed, closed tasks of ordinary divisions whose names contain an allowed stage
     * keyword, and lists each user who closed one of them with their actions, latest date and
     * signature.
     */
    public void createFirstPageFooter(XWPFDocument document, ProcessInstance pi) {

        List<XWPFFooter> footerList = document.getFooterList();
        if (footerList.isEmpty()) {
            logger.debug("New footer");
            document.createFooter(HeaderFooterType.FIRST);
        } else {
            logger.debug("Exist footer");
        }

        // The table is placed in the first-page footer created on this line, whatever footers
        // already exist.
        XWPFFooter footer = document.createFooter(HeaderFooterType.FIRST);

        List<DivisionTask> divisionTasks = pi.getTasks().stream()
                .filter(s -> s.isComplete())
                .filter( s -> s.getCloseUser() != null)
                .filter( s -> s.getCloseTime() != null)
                .filter( s -> s.getDivision() != null)
                .filter( s -> s.getDivision().getDivisionType() == DivisionType.ORDINARY ||
                    s.getDivision().getDivisionType() == DivisionType.ORDINARY_MULTIBLOCK)
                .filter( s -> containsAny (allowedTitles, s.getDivision().getName().toLowerCase().trim()))
                .collect(Collectors.toList());
        divisionTasks.forEach( q-> logger.debug("Task name for footer {} ", q.getDivision()));
        // Collecting into a set leaves one row per distinct accessed user, however many tasks that
        // user closed.
        Set<FieldUser> fieldUsers = divisionTasks.stream().map(q -> q.getCloseUser().getAccessedUser()).collect(Collectors.toSet());
        fieldUsers.forEach(q -> logger.debug("Possible user for footer {} ", q));

        // The table starts with one four-column row that processTable fills with headings; user
        // rows are appended after it.
        XWPFTable t = footer.createTable(1, 4);
        processTable(divisionTasks,  fieldUsers, t);

        XWPFParagraph paragraph0 = document.createParagraph();
        XWPFRun paragraph0Run = paragraph0.createRun();
        paragraph0Run.setBold(true);
        paragraph0Run.setItalic(true);
        paragraph0Run.setUnderline(UnderlinePatterns.DASH_DOT_DOT_HEAVY);
        paragraph0Run.setText("Участники разработки документа");
        paragraph0Run.setFontFamily("Times");

        // The same rows are built again in the body, so processTable and its signature saves run
        // twice. Within the same second the hash input is the same, so the second save is skipped
        // by createSignature.
        XWPFTable t2 = document.createTable(1, 4);
        processTable(divisionTasks,  fieldUsers, t2);


        // A failure while adding the report link is only logged, so the tables already added are
        // still written.
        try {
            XWPFParagraph paragraph = document.createParagraph();
            XWPFRun hyperLinkRun = createHyperlinkRun(paragraph, createLinkTextToReport(pi.getId()));
            hyperLinkRun.setText("Ссылка на отчет");
            hyperLinkRun.setColor("0000FF");
            hyperLinkRun.setFontFamily("Times");
            hyperLinkRun.setUnderline(UnderlinePatterns.SINGLE);
            paragraph.createRun();
        } catch (Exception e) {
            logger.error("Ошибка создания ссылки на отчет в документе", e);
        }

    }

    /**
     * Exceptions for a single row's signature record are caught inside the loop; any other
     * exception stops filling the table and notifies support, and the rows already added stay.
     */
    private void processTable(List<DivisionTask> divisionTasks,  Set<FieldUser> fieldUsers, XWPFTable t) {
        try {


        XWPFTableRow row0 = t.getRow(0);

        processCell(row0.getCell(0) , "ФИО");
        processCell( row0.getCell(1), "Действия");
        processCell(row0.getCell(2), "Дата последнего действия");
        processCell(row0.getCell(3), "Подпись");


            // Users are ordered by their latest close time, earliest first. Every user in the set
            // came from a filtered task with a close time, so compareByMaxUserTime never gets a
            // null date here.
            fieldUsers.stream()
                    .sorted((q1, q2) -> compareByMaxUserTime(q1, q2, divisionTasks))
                    .forEach(q -> {
                 XWPFTableRow row = t.createRow();
                 processCell(row.getCell(0), q.toString());
                 processCell(row.getCell(1), getAllUserTasks(q, divisionTasks));
                 processCell(row.getCell(2), DefaultService.getDateTimeFormatClass().format(getLastDate(q, divisionTasks)));


                StringBuilder sb = new StringBuilder();
                try {
                    // Date.toString has one-second resolution, so the same user hashed twice
                    // within one second gives the same digest.
                    String completed = "" + q.getName() +
                            q.getId() +
                            new Date().toString() +
                            q.getPasswordHash() ;


                    String s = DigestUtils.md5Hex(completed);

                    // group the hex digest into blocks of five separated by dashes
                    for (int i=0; i<s.length(); i++) {
                        // The 32 hex characters become seven groups: a dash goes before indexes 5,
                        // 10, ..., 30, giving 6 dashes and a 38-character string.
                        int i1 = i % 5;
                        if (i>0 && i1 == 0) {
                            sb.append("-");
                        }
                        char c = s.charAt(i);
                        sb.append(c);
                    }
                } catch (Exception e) {
                    logger.error("Error during adding footer ",e);
                }

                try {
                    // The joint and hotseat are looked up again for each row, and the signature is
                    // tied to the user's most recently closed task.
                    DivisionTaskToDocumentWrapperJoint dtdwjc = DefaultService.getPrintControlService().findByProcessInstance(this.processInstance);
                    Word365Hotseat hotseat = DefaultService.getPrintControlService().findHotseatByProcessInstance(this.processInstance);
                    MasterUser mu = DefaultService.getMasterUserManagementService().getMasterUser(q);
                    DivisionTask lastDivisionTask = getLatestDivisionTask(q, divisionTasks);
                    createSignature( dtdwjc, mu, sb.toString(), lastDivisionTask, hotseat);
                } catch (Exception e) {
                    DefaultService.getNotificationService().notifySupport("Не добавились подписи в базу данных", null, this.processInstance);
                    String message = String.format("Ошибка при создании подписей для документа из процесса %s", this.processInstance.toString());
                    logger.error(message, e);
                }

                // The signature cell is filled even when saving the record failed above.
                processCell(row.getCell(3), sb.toString());

            });
        } catch (Exception e) {
            DefaultService.getNotificationService().notifySupport("Не добавились подписи на документ", null, this.processInstance);
        }

    }

    /**
     * Builds the report address from the application's domain property and the task's own process
     * instance id: a domain D and id 42 give "D/dynamic/report/proc42.", including the final dot.
     */
    public String createLinkTextToReport(Long id) {
        long id1 = this.processInstance.getId();
        String domain = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.domain");
        return String.format("%s/dynamic/report/proc%d.", domain,  id1 );

    }

    /**
     * Adds a new paragraph to the cell holding a blue, underlined "report link" run that points to
     * the given address.
     */
    public static void processCellWithHyperlink(XWPFTableCell cell, String link) throws Exception {
        XWPFParagraph paragraph = cell.addParagraph();
            XWPFHyperlinkRun hyperlinkrun = createHyperlinkRun(paragraph, link);
            hyperlinkrun.setText("Ссылка на отчет");
        hyperlinkrun.setColor("0000FF");
        hyperlinkrun.setUnderline(UnderlinePatterns.SINGLE);


    }

    /**
     * Appends a new paragraph instead of replacing the cell's content, so existing paragraphs stay
     * above the text, which is set in 11-point black Times, not bold.
     */
    public static void processCell(XWPFTableCell cell, String text) {
            XWPFParagraph xwpfParagraph = cell.addParagraph();
            XWPFRun run = xwpfParagraph.createRun();
            run.setFontFamily("Times");
            run.setFontSize(11);
            run.setColor("000000");

            run.setText( text);
            run.setBold(false);

    }

    /**
     * Returns the user's closed task with the greatest close time, or null when the user closed
     * none.
     */
    private DivisionTask getLatestDivisionTask(FieldUser user, List<DivisionTask> divisionTasks) {
        return getClosedUserTasks(user, divisionTasks).stream().max((d1,d2) -> Long.compare(d1.getCloseTime().getTime(), d2.getCloseTime().getTime())).orElse(null);
    }

    /**
     * Same selection as the latest task, but returns only its close date, or null when there is
     * none.
     */
    private static Date getLastDate(FieldUser user, List<DivisionTask> divisionTasks) {
        return getClosedUserTasks(user, divisionTasks).stream().map(d -> d.getCloseTime()).max((d1,d2)-> Long.compare(d1.getTime(), d2.getTime())).orElse(null);
    }

    private static String getAllUserTasks(FieldUser user, List<DivisionTask> divisionTasks) {
        List<DivisionTask> userTasks = getClosedUserTasks(user, divisionTasks);


        // Division names are taken in close-time order and duplicates keep their first place: A at
        // t1, B at t2, A at t3 gives "A, B".
        return userTasks.stream()
                .sorted(Comparator.comparing(DivisionTask::getCloseTime))
                .map(d-> d.getDivision().getName())
                .distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * Matches on the close user's accessed user via equals, after dropping tasks without a close
     * time or close user.
     */
    private static List<DivisionTask> getClosedUserTasks(FieldUser user, List<DivisionTask> divisionTasks) {
        return divisionTasks.stream().filter(d-> d.getCloseTime() != null)
                .filter( d-> d.getCloseUser() != null)
                .filter(d -> user.equals(d.getCloseUser().getAccessedUser()))
                .collect(Collectors.toList());
    }

    private static int compareByMaxUserTime(FieldUser user1, FieldUser user2, List<DivisionTask> divisionTasks) {
        Date lastDate = getLastDate(user1, divisionTasks);
        Date lastDate2 = getLastDate(user2, divisionTasks);
       // Ascending order: a user whose latest action is earlier sorts first.
       return lastDate.compareTo(lastDate2);
    }

    static XWPFHyperlinkRun createHyperlinkRun(XWPFParagraph paragraph, String uri) {


        // The relationship is added to the part that holds the paragraph, whether body, header or
        // footer, so the hyperlink's id resolves within that part.
        String rId = paragraph.getPart()
                .getPackagePart()
                .addExternalRelationship(uri, XWPFRelation.HYPERLINK.getRelation())
                .getId();

        // The returned run sits inside the new hyperlink element, so text set on it becomes the
        // clickable label.
        CTHyperlink cthyperLink = paragraph.getCTP().addNewHyperlink();
        cthyperLink.setId(rId);

        CTR ctr = cthyperLink.addNewR();
        return new XWPFHyperlinkRun(cthyperLink, ctr, paragraph);
    }

    /**
     * Lowercase stage keywords matched against lowercased division names; entries must stay
     * lowercase to match.
     */
    public static final List<String> allowedTitles = Arrays.asList("инициирование", "разработка", "согласование" , "утверждение");

    /**
     * A substring test returning on the first keyword found; an empty keyword list gives false.
     */
    private static boolean containsAny(List<String> allowedTitles, String divisionName) {
        for(String s : allowedTitles) {
            if (divisionName.contains(s)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Writes a one-paragraph document containing text only when fullPath does not exist, and
     * leaves existing files untouched. The path is returned either way, even if writing failed.
     */
    private String createFileIfNo(String fullPath, String text) {
        if ( !new File(fullPath).exists() ) {
            XWPFDocument document = new XWPFDocument();
            document.createParagraph().createRun().setText(text);
            try (FileOutputStream stream = new FileOutputStream(fullPath)) {
                document.write(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fullPath;
    }

}
