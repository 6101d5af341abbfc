// Stand-in for OneDrive (Microsoft's server cannot be reached): keeps the "remote" drive in a local folder.
package ru.selreria.odgassist.controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import ru.od.bpmn.util.ProcessStage;
import ru.selreria.odgassist.service.DefaultService;

/**
 * The drive folder is the setting {@code onedrive.folder}. Local files are under
 * {@link ProcessStage#rootFolder}.
 */
public class RestOneDriveAPI implements RestOneDriveAPIInterface {
    private static final Logger logger = LoggerFactory.getLogger(RestOneDriveAPI.class);
    private static final RestOneDriveAPI instance = new RestOneDriveAPI();

    private RestOneDriveAPI() {
    }

    public static RestOneDriveAPIInterface getInstance() {
        return instance;
    }

    private Path driveFolder() {
        return Paths.get(DefaultService.getSetting("onedrive.folder"));
    }

    /**
     * Copies the local file to the drive under its file name; a name taken already gets a
     * number, so earlier uploads stay as they are.
     */
    @Override
    public String uploadFileAndGetName(String localName) throws IOException {
        Path source = Paths.get(ProcessStage.rootFolder + localName);
        String fileName = source.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        Path folder = driveFolder();
        String remoteName = fileName;
        for (int n = 2; Files.exists(folder.resolve(remoteName)); n++) {
            remoteName = base + "_" + n + extension;
        }
        Files.copy(source, folder.resolve(remoteName));
        logger.debug("Uploaded {} as {}", source, remoteName);
        return remoteName;
    }

    /**
     * Copies the drive file to ProcessStage.rootFolder (same name, replacing a local copy).
     */
    @Override
    public File downloadFile(String remoteName) throws IOException {
        Path source = driveFolder().resolve(remoteName);
        Path target = Paths.get(ProcessStage.rootFolder + source.getFileName());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return target.toFile();
    }

    @Override
    public String getEditLink(String remoteName) {
        return driveFolder().resolve(remoteName).toUri() + "?action=edit";
    }

    @Override
    public String getViewLink(String remoteName) {
        return driveFolder().resolve(remoteName).toUri() + "?action=view";
    }

    /**
     * Converts the drive's docx to a PDF under ProcessStage.rootFolder. A table without a column
     * grid, which the converter needs, first gets one with a column per cell of its widest row, the
     * columns sharing six inches.
     */
    @Override
    public File getPdf(String remoteName) throws IOException {
        Path source = driveFolder().resolve(remoteName);
        String fileName = source.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        Path target = Paths.get(ProcessStage.rootFolder + (dot > 0 ? fileName.substring(0, dot) : fileName) + ".pdf");
        try (InputStream in = Files.newInputStream(source);
             XWPFDocument document = new XWPFDocument(in);
             OutputStream out = Files.newOutputStream(target)) {
            List<XWPFTable> tables = new ArrayList<>(document.getTables());
            document.getHeaderList().forEach(header -> tables.addAll(header.getTables()));
            document.getFooterList().forEach(footer -> tables.addAll(footer.getTables()));
            for (XWPFTable table : tables) {
                if (table.getCTTbl().getTblGrid() == null) {
                    CTTblGrid grid = table.getCTTbl().addNewTblGrid();
                    int columns = table.getRows().stream().mapToInt(row -> row.getTableCells().size()).max().orElse(0);
                    for (int i = 0; i < columns; i++) {
                        grid.addNewGridCol().setW(BigInteger.valueOf(8640 / columns));
                    }
                }
            }
            PdfConverter.getInstance().convert(document, out, PdfOptions.create());
        } catch (RuntimeException e) {
            throw new IOException("Cannot convert " + remoteName + " to PDF", e);
        }
        return target.toFile();
    }
}
