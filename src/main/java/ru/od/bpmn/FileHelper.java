/*
 * Turns Word .docx files into standalone HTML strings and copies files on disk. readFromHtml
 * converts a document with the XHTML converter and rewraps the markup. getBodyFromFile calls it
 * and supplies placeholder markup when conversion fails. copyFile wraps Files.copy.
 */
package ru.od.bpmn;

import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelper {

    public static final Logger logger = LoggerFactory.getLogger(FileHelper.class);

    public static String readFromHtml(File docxFile) throws IOException, InvalidFormatException {
        String value = "";
        try (FileInputStream fis = new FileInputStream(docxFile);
             XWPFDocument xdoc = new XWPFDocument(OPCPackage.open(fis));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XHTMLConverter.getInstance().convert(xdoc, out, null);
            // Lines are trimmed and joined with no separator, giving single-line markup.
            // parallel() does not reorder the result, because joining keeps encounter order.
            value = out.toString(StandardCharsets.UTF_8).lines().parallel().map(String::trim).collect(Collectors.joining());
        }
        // Removes the converter's opening tags so a new opening with a doctype, a language
        // attribute and a UTF-8 meta tag can go in front. The rest of the converter's head follows
        // that meta tag.
        value = value.replaceAll("<html><head>", "");
        value = "<!DOCTYPE html>" +
                "<html lang=\"en\">" +
                "<head>" +
                "<meta charset=\"UTF-8\">"+ value;

        System.out.println(value);

        return value;
    }
    /**
     * readFromHtml always prepends its header, so body is empty only when it threw. In that case
     * the finally block substitutes placeholder markup with two headings and a paragraph naming
     * the file. Exceptions never reach the caller.
     */
    public static String getBodyFromFile(File file) {
        String body = "";
        try {

            body = readFromHtml(file);

        } catch(Exception ex) {
           logger.error("ошибка при формировании отчета {}", file.getPath());
           logger.error("ошибка {}", ex);
        } finally {
            logger.debug("нет файла по default {} and root file {}", file.getPath());
            if(body.isEmpty()) {
                body = new StringBuilder("<h1>Документ</h1>").append("<p>Стандартное поле ")
                        .append(file.getName()).append(" </p>").append("<h1>Описание</h1>").toString();

            }
        }

        return body;
    }

    /**
     * Overwrites any existing target. An IOException is printed and logged but not rethrown, so
     * the caller cannot tell whether the copy happened.
     */
    public static void copyFile(Path originalPath, Path copied) {

        try {
            Files.copy(originalPath, copied, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Ex", e);
        }

    }



}
