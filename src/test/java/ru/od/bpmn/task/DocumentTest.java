/*
 * Integration tests for the document-handling process tasks, run against real folders under /srv
 * and the print-control and settings services. Small static helpers build the fixtures: docx
 * writes a Word file, document and wrapper save print-control records, joinTo links a wrapper to a
 * process, and run starts a process over a list of delegate classes after clearing files an
 * earlier run left for the same process id. Each test then reads the results back from the drive
 * folder, the docs folder, the hotseat history or the point results, and checks their content.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.*;
import static ru.od.bpmn.OdgTestSupport.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import com.lowagie.text.pdf.PdfReader;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;

import ru.od.bpmn.FileHelper;
import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.Word365Hotseat;
import ru.od.print_control.entity.WorkGroup;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.model.signatures.DocumentSignature;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.PrintControlService;

public class DocumentTest {
    /**
     * JUnit gives each test a fresh temporary folder for its input docx files, while the files the
     * tasks write go to fixed /srv paths.
     */
    @TempDir
    Path dir;

    /** A docx as Word writes it (styles, an A4 section) with one paragraph of text; more adds to it. */
    public static File docx(Path path, String text, Consumer<XWPFDocument> more) throws Exception {
        // Both the document and the stream are closed by try-with-resources, so the file is
        // complete once the method returns its path.
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(path)) {
            document.createStyles();
            // The section page size is given in twentieths of a point, width before height, as
            // WordprocessingML defines them.
            CTPageSz a4 = document.getDocument().getBody().addNewSectPr().addNewPgSz();
            a4.setW(BigInteger.valueOf(11906));
            a4.setH(BigInteger.valueOf(16838));
            // The paragraph is made before more runs, and every caller here only adds headers or
            // tables, so paragraph 0 of the body is this text; tests that read paragraph 0 depend
            // on it.
            document.createParagraph().createRun().setText(text);
            more.accept(document);
            document.write(out);
        }
        return path.toFile();
    }

    static XWPFDocument read(Path path) throws Exception {
        try (InputStream in = Files.newInputStream(path)) {
            // The input stream can be closed on return because POI loads the whole package into
            // memory, so the returned document no longer needs the file.
            return new XWPFDocument(in);
        }
    }

    static String text(Path path) throws Exception {
        // The text is trimmed because the extractor ends paragraphs with a line break.
        return new XWPFWordExtractor(read(path)).getText().trim();
    }

    /** The hotseat's file on the OneDrive replacement. */
    public static Path drive(Word365Hotseat hotseat) {
        // The folder comes from the onedrive.folder setting and the file name from the hotseat's
        // remoteName.
        return Paths.get(DefaultService.getSetting("onedrive.folder"), hotseat.remoteName);
    }

    /** Ids restart with each run, so files that an earlier run left for this id go first. */
    public static void forgetEarlierRuns(ProcessInstance p) {
        // The directory stream is closed by try-with-resources, and the cast lets the for loop
        // walk it.
        try (var files = Files.list(Paths.get("/srv/assist/sharedfiles"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // The pattern is one or more underscores, the id, three underscores, then
                // anything. For id 1 it deletes _1___sop.docx but keeps _11___sop.docx, which
                // belongs to id 11.
                if (f.getFileName().toString().matches("_+" + p.getId() + "___.*")) {
                    Files.delete(f);
                }
            }
            // The per-id docx and html body files in the docs folder are removed too, and
            // deleteIfExists lets a first run pass without them.
            Files.deleteIfExists(Paths.get("/srv/assist/docs/" + p.getId() + ".docx"));
            Files.deleteIfExists(Paths.get("/srv/assist/docs/" + p.getId() + "body.txt"));
        } catch (Exception e) {
            // Any I/O failure becomes unchecked, so the method can run inside the Consumer passed
            // to start.
            throw new IllegalStateException(e);
        }
    }

    /** Starts a process whose service tasks run the delegates one after the other. */
    static ProcessInstance run(List<Class<?>> delegates, Consumer<ProcessInstance> prepare, Division... divisions) {
        // Leftovers are cleared before the test's own preparation, so nothing that prepare sets up
        // for this id is removed afterwards.
        return start(delegateTemplate(delegates, divisions), Map.of(), p -> {
            forgetEarlierRuns(p);
            prepare.accept(p);
        });
    }

    static PrintControlService printControl() {
        return DefaultService.getPrintControlService();
    }

    static Document document(String version, File docx) {
        Document document = new Document();
        document.setVersion(version);
        // Every record shares this folder. The path ends with a slash because the export test
        // joins it directly with the document name.
        document.setPathToFile("/srv/ftp/printcontrol/PdfToPrint/");
        // A null docx leaves the docx path empty, as the export test without a PDF point needs.
        document.setPathToDocXFile(docx == null ? null : docx.getPath());
        printControl().save(document);
        return document;
    }

    static DocumentWrapper wrapper(String name, Document... documents) {
        DocumentWrapper wrapper = new DocumentWrapper();
        wrapper.setRootDocName(name);
        // The documents keep the order they are given in. The export tests expect a newly exported
        // version to be appended after them, at index 1 for a one-document wrapper.
        wrapper.getDocumentTestArray().addAll(List.of(documents));
        printControl().save(wrapper);
        return wrapper;
    }

    /**
     * The returned callback saves a joint linking the started process to the wrapper; tests pass
     * it as the prepare step of run.
     */
    static Consumer<ProcessInstance> joinTo(DocumentWrapper wrapper) {
        return p -> {
            DivisionTaskToDocumentWrapperJoint joint = new DivisionTaskToDocumentWrapperJoint();
            joint.setProcessInstance(p);
            joint.setDocumentWrapper(wrapper);
            printControl().save(joint);
        };
    }

    static DesktopSweepPointV2 resultOf(ProcessInstance p, Point point) {
        // Results are matched to the point by identity, and the reduce keeps the last match, so if
        // a point has several results the last one in the list wins. No match throws
        // NoSuchElementException.
        return p.getPoints().stream().filter(r -> r.getParentPoint() == point).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void createDocumentStructureUploadsTheChosenTemplate() throws Exception {
        // The nano-time suffix makes the template text unique, so a template or drive file left by
        // an earlier run cannot satisfy the assertions.
        String text = "СОП " + System.nanoTime();
        // The template goes to the fixed templates folder; the local-name check below expects the
        // choice "Шаблон СОП" to pick this sop.docx.
        docx(Paths.get("/srv/templates/sop.docx"), text, d -> { });
        Division division = division("выбор шаблона");
        Point point = point(division, PointType.SINGLE_SELECTION, "document_structure_selection,");
        // The selection is stored as a result of the division's task during the prepare step,
        // before CreateDocumentStructure runs.
        ProcessInstance p = run(List.of(CreateDocumentStructure.class), pi -> result(task(pi, division), point,
                r -> r.getSelectedParameters().add(new ParameterStringParameters("Шаблон СОП"))), division);
        Word365Hotseat hotseat = printControl().findHotseatByProcessInstance(p);
        // The local name is an underscore, the process id, three underscores and the template
        // name, e.g. _42___sop.docx for id 42; forgetEarlierRuns matches this form.
        assertEquals("_" + p.getId() + "___sop.docx", hotseat.localName);
        // The same text must arrive both in the per-id copy in the docs folder and in the uploaded
        // drive file.
        assertEquals(text, text(Paths.get("/srv/assist/docs/" + p.getId() + ".docx")));
        assertEquals(text, text(drive(hotseat)));
    }

    @Test
    void addDocumentInformationWritesSummaryHeaderParticipantsAndLink() throws Exception {
        Division division = division("Разработка СОП");
        division.setDivisionType(DivisionType.ORDINARY);
        MasterUser author = user("Иванов" + System.nanoTime());
        WorkGroup quality = new WorkGroup();
        quality.setGroupName("Качество");
        WorkGroup sop = new WorkGroup();
        sop.setGroupName("СОП");
        // Nesting СОП under Качество gives the parent-then-child label Качество/СОП that the
        // summary check expects.
        sop.setWorkGroup(quality);
        Document earlier = document("3", docx(dir.resolve("v3.docx"), "Старый", d -> { }));
        Document current = document("4", docx(dir.resolve("v4.docx"), "Текст СОП",
                d -> d.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Название документа")));
        // The wrapper holds version 4 first and version 3 second. The summary and signature checks
        // below expect version 4 and its document.
        DocumentWrapper wrapper = wrapper("СОП-7", current, earlier);
        wrapper.setWorkGroup(sop);
        // The prepare step links the wrapper and then closes the division task with the author, a
        // close time and the completion flag.
        ProcessInstance p = run(List.of(CreateDocumentStructure.class, AddDocumentInformation.class), joinTo(wrapper).andThen(pi -> {
            DivisionTask task = task(pi, division);
            task.setComplete(true);
            task.setCloseUser(author);
            task.setCloseTime(new Date());
        }), division);

        XWPFDocument document = read(drive(printControl().findHotseatByProcessInstance(p)));
        String summary = document.getParagraphs().get(0).getText();
        // The first body paragraph keeps the document text at its start and gains the name,
        // version and print-control group. The paragraph itself is the failure message.
        assertTrue(summary.startsWith("Текст СОП") && summary.contains("Название документа: СОП-7")
                && summary.contains("Версия документа: 4") && summary.contains("контроле печати: Качество/СОП"), summary);
        // The header's original label is replaced by the wrapper name.
        assertEquals("СОП-7", document.getHeaderList().get(0).getText().trim());
        XWPFTable footerTable = document.getFooterList().stream().flatMap(f -> f.getTables().stream()).findFirst().orElseThrow();
        // The same participant table must appear both in a footer and as the first body table: two
        // rows, with the author's nickname in the first cell of row 1 and a signature code in its
        // fourth cell.
        for (XWPFTable table : List.of(footerTable, document.getTables().get(0))) {
            assertEquals(2, table.getNumberOfRows());
            assertEquals(author.getNickName(), table.getRow(1).getCell(0).getText().trim());
            String code = table.getRow(1).getCell(3).getText().trim();
            // The code is six groups of five lowercase hex digits, each followed by a dash, then
            // two more digits: 32 hex digits and 38 characters in all.
            assertTrue(code.matches("([0-9a-f]{5}-){6}[0-9a-f]{2}"), code);
            // Exactly one signature is stored under that code, and it is tied by identity to the
            // current document and to the author.
            List<DocumentSignature> signatures = DefaultService.getDocumentSignatureService().getByDocumentSignature(code);
            assertEquals(1, signatures.size());
            assertSame(current, signatures.get(0).getDocument());
            assertSame(author, signatures.get(0).getMasterUser());
        }
        // The expected link is the domain setting, then /dynamic/report/proc, the process id and a
        // trailing dot; one hyperlink must equal it exactly.
        String link = DefaultService.getSetting("ru.selreria.odgassist.v3.domain") + "/dynamic/report/proc" + p.getId() + ".";
        assertTrue(Arrays.stream(document.getHyperlinks()).anyMatch(h -> h.getURL().equals(link)));
    }

    @Test
    void documentNameReplacesTheHeaderTableLabelButNotTheBodyText() throws Exception {
        // The body paragraph begins with the same words as the header label, so the test shows
        // that only the header table cell is swapped.
        DocumentWrapper wrapper = wrapper("СОП-12", document("1", docx(dir.resolve("v1.docx"), "Название документа в шапке", d -> {
            XWPFTable table = d.createHeader(HeaderFooterType.DEFAULT).createTable(1, 2);
            table.getRow(0).getCell(0).setText("Название документа");
            table.getRow(0).getCell(1).setText("Лист 1");
        })));
        ProcessInstance p = run(List.of(CreateDocumentStructure.class, AddDocumentInformation.class), joinTo(wrapper));
        XWPFDocument document = read(drive(printControl().findHotseatByProcessInstance(p)));
        String summary = document.getParagraphs().get(0).getText();
        assertTrue(summary.startsWith("Название документа в шапке") && summary.contains("Название документа: СОП-12"), summary);
        XWPFTable table = document.getHeaderList().get(0).getTables().get(0);
        // Only the label cell becomes the wrapper name; the cell next to it keeps its text.
        assertEquals("СОП-12", table.getRow(0).getCell(0).getText().trim());
        assertEquals("Лист 1", table.getRow(0).getCell(1).getText().trim());
    }

    @Test
    void aFileThatIsNoWordDocumentIsKeptWhenItCannotBeRewritten() throws Exception {
        // The file is plain text with a docx extension, so POI cannot open it as a Word package.
        File notes = Files.writeString(dir.resolve("notes.docx"), "просто текст").toFile();
        // Each job gets its own process and a fresh wrapper, and both reuse the same input file.
        for (Class<?> job : List.of(AddDocumentInformation.class, ChangeToEditable.class)) {
            // With waitingTemplate, the tasks' failure is expected from signal rather than from
            // start.
            ProcessInstance p = start(waitingTemplate(List.of(CreateDocumentStructure.class, job)), Map.of(), pi -> {
                forgetEarlierRuns(pi);
                joinTo(wrapper("СОП-13", document("1", notes))).accept(pi);
            });
            assertThrows(RuntimeException.class, () -> signal(p), job.getName());
            // After the failure the hotseat's local copy must still hold the original text. The
            // job name labels each assertion.
            assertEquals("просто текст", Files.readString(Paths.get(printControl().findHotseatByProcessInstance(p).fullLocalHardDrivePath)), job.getName());
        }
    }

    @Test
    void changeToReadOnlyThenToEditableUploadsProtectedThenOpenFile() throws Exception {
        ProcessInstance p = run(List.of(CreateDocumentStructure.class, ChangeToReadOnly.class, ChangeToEditable.class), pi -> { });
        Word365Hotseat hotseat = printControl().findHotseatByProcessInstance(p);
        // The hotseat keeps earlier states in its list. The last entry is checked as the read-only
        // upload and the hotseat itself as the later editable one.
        List<Word365Hotseat> history = hotseat.getWord365HotseatList();
        assertTrue(read(drive(history.get(history.size() - 1))).isEnforcedReadonlyProtection());
        assertFalse(read(drive(hotseat)).isEnforcedReadonlyProtection());
    }

    @Test
    void pdfOfTheHotseatIsExportedAsTheNextVersion() throws Exception {
        systemUser();
        Division division = division("выпуск");
        division.setDivisionType(DivisionType.ORDINARY);
        // The PDF export is read back from this point's result.
        Point pdfPoint = point(division, PointType.TEXT, "result_pdf_document");
        DocumentWrapper wrapper = wrapper("СОП-9", document("4", docx(dir.resolve("v4.docx"), "СОП девять", d -> { })));
        ProcessInstance p = run(List.of(CreateDocumentStructure.class, AddDocumentInformation.class, CreatePDFToPrintControl.class,
                ExportToPrintControl.class), joinTo(wrapper).andThen(pi -> {
                    task(pi, division).setComplete(true);
                    task(pi, division).setCloseUser(user("Петров" + System.nanoTime()));
                    task(pi, division).setCloseTime(new Date());
                }), division);

        // The first file name in the point's result is the generated PDF, which must have at least
        // one page.
        Path pdf = Paths.get(resultOf(p, pdfPoint).getPhotoFileNames().get(0));
        assertTrue(new PdfReader(pdf.toString()).getNumberOfPages() > 0);
        // The exported version is appended after version 4 in the wrapper, which makes version 4
        // become 5.
        Document version = wrapper.getDocumentTestArray().get(1);
        assertEquals("5", version.getVersion());
        // The printed copy lies at the version's folder plus its document name and must match the
        // generated PDF byte for byte.
        Path printed = Paths.get(version.getPathToFile() + version.getDocumentName());
        assertArrayEquals(Files.readAllBytes(pdf), Files.readAllBytes(printed));
        // The printed file is deleted so it does not stay in the fixed print folder after the
        // test.
        Files.delete(printed);
        // The version also gets a docx copy in the docxdocuments folder, and its text starts with
        // the source text.
        assertTrue(version.getPathToDocXFile().startsWith("/srv/assist/docxdocuments/"));
        assertTrue(text(Paths.get(version.getPathToDocXFile())).startsWith("СОП девять"));
        // The version starts in two weeks and goes out of order in three years; both are compared
        // as local dates in the system zone.
        assertEquals(LocalDate.now().plusWeeks(2), version.getStartOrderDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals(LocalDate.now().plusYears(3), version.getOutOfOrderDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Test
    void exportWithoutPdfPointMakesAnEmptyVersion() {
        // This version has no docx, and the process has no PDF point to read.
        DocumentWrapper wrapper = wrapper("СОП-10", document("1.3", null));
        run(List.of(ExportToPrintControl.class), joinTo(wrapper));
        Document version = wrapper.getDocumentTestArray().get(1);
        // Here 1.3 becomes 1.3.1, whereas the test above sees 4 become 5; the file path and
        // document name stay null.
        assertEquals("1.3.1", version.getVersion());
        assertNull(version.getPathToFile());
        assertNull(version.getDocumentName());
    }

    @Test
    void newestDocxBecomesHtmlBodyAndIsCopiedWithComment() throws Exception {
        Division division = division("замечания");
        Point point = point(division, PointType.TEXT, "document_production,");
        File newer = docx(dir.resolve("newer.docx"), "Новая редакция", d -> { });
        File older = docx(dir.resolve("older.docx"), "Старая редакция", d -> { });
        // The older file's time is set one minute before the newer one, so the two differ in
        // modification time; the newer file is also listed first.
        older.setLastModified(newer.lastModified() - 60_000);
        ProcessInstance p = run(List.of(ConvertDocXToHtml.class, CopyHtmlWithComment.class), pi -> result(task(pi, division), point,
                r -> r.getPhotoFileNames().addAll(List.of(newer.getPath(), older.getPath()))), division);

        // The HTML body is read from the per-id body.txt file and must come only from the newer
        // docx.
        String body = Files.readString(Paths.get("/srv/assist/docs/" + p.getId() + "body.txt"));
        assertTrue(body.startsWith("<!DOCTYPE html>") && body.contains("Новая редакция") && !body.contains("Старая"), body);
        List<String> files = resultOf(p, point).getPhotoFileNames();
        // The copy is the third result file, after the two inputs. Its name is the remark prefix
        // plus a dd-MM-yyyy HH:mm:ss stamp and an .html extension.
        assertTrue(files.get(2).matches("/srv/assist/docs/Замечания_от_\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.html"), files.get(2));
        // The copy's content must equal the body file.
        assertEquals(body, Files.readString(Paths.get(files.get(2))));
    }

    @Test
    void reportsMadeAtOnceGetTheirOwnBodiesAndCloseTheirFiles() throws Exception {
        List<Callable<String>> reports = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each file carries its own number, so each result can be matched to its task.
            File docx = docx(dir.resolve(i + ".docx"), "Отчёт номер " + i, d -> { });
            reports.add(() -> FileHelper.getBodyFromFile(docx));
        }
        // This counts the process's open file descriptors through the Linux /proc folder before
        // the eight conversions run.
        int open = new File("/proc/self/fd").list().length;
        ExecutorService pool = Executors.newFixedThreadPool(reports.size());
        // invokeAll waits until every task is done and returns the futures in list order, so index
        // i pairs with file i.
        List<Future<String>> bodies = pool.invokeAll(reports);
        pool.shutdown();
        for (int i = 0; i < bodies.size(); i++) {
            // get rethrows any conversion failure wrapped in an ExecutionException.
            assertTrue(bodies.get(i).get().contains("Отчёт номер " + i), bodies.get(i).get());
        }
        // Fewer than four new descriptors may remain afterwards, so the eight conversions must not
        // each leave a file open.
        assertTrue(new File("/proc/self/fd").list().length < open + 4);
    }

    @Test
    void htmlJobsWithoutDocumentProductionPointDoNothing() {
        ProcessInstance p = start(waitingTemplate(List.of(ConvertDocXToHtml.class, CopyHtmlWithComment.class)), Map.of(), pi -> { });
        // With no document_production point, both jobs must finish without throwing.
        assertDoesNotThrow(() -> signal(p));
    }

    @Test
    void resetDocumentSelectionRemovesTheJoint() {
        ProcessInstance p = run(List.of(ResetDocumentSelection.class), joinTo(wrapper("СОП-11")));
        // After ResetDocumentSelection, no joint is found for the process.
        assertNull(printControl().findByProcessInstance(p));
    }
}
