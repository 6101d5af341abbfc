/*
 * Serializable bean for one version of a print-control document: its name, two file paths,
 * serial-number and watermark choices, the mixture, two printing flags, a version string and the
 * dates it enters and leaves use. Each field has a plain getter and setter with no checks, so any
 * field may be null, the Boolean flags included. The documentWrapper field points back to the
 * wrapper whose getDocumentTestArray lists the versions. Setting it does not add this object to
 * that list, and DocRepository.findByDocumentWrapper reads only the list, so the caller must keep
 * both sides in step.
 */
package ru.od.print_control.entity;

import java.io.Serializable;
import java.util.Date;

/** A print-control document version. */
public class Document implements Serializable {

    private Long id;
    private String documentName;
    private String pathToFile;
    /**
     * Stored apart from pathToFile; nothing here ties the two paths together or checks that either
     * file exists.
     */
    private String pathToDocXFile;
    private SerialNumberType serialNumberType;
    private WatermarkType watermarkType;
    private Mixture mixture;
    /**
     * Boolean rather than boolean, so null is a third state next to true and false; test it with
     * Boolean.TRUE.equals, because unboxing a null throws NullPointerException.
     */
    private Boolean printOnEdge;
    private Boolean printWithoutSerialNumber;
    private String version;
    /**
     * startOrderDate and outOfOrderDate are set independently; no setter checks that one comes
     * before the other, and either may be null.
     */
    private Date startOrderDate;
    private Date outOfOrderDate;
    /**
     * The back-reference to the owning wrapper; the wrapper's own list is the forward side.
     */
    private DocumentWrapper documentWrapper;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public String getPathToDocXFile() {
        return pathToDocXFile;
    }

    public void setPathToDocXFile(String pathToDocXFile) {
        this.pathToDocXFile = pathToDocXFile;
    }

    public SerialNumberType getSerialNumberType() {
        return serialNumberType;
    }

    public void setSerialNumberType(SerialNumberType serialNumberType) {
        this.serialNumberType = serialNumberType;
    }

    public WatermarkType getWatermarkType() {
        return watermarkType;
    }

    public void setWatermarkType(WatermarkType watermarkType) {
        this.watermarkType = watermarkType;
    }

    public Mixture getMixture() {
        return mixture;
    }

    public void setMixture(Mixture mixture) {
        this.mixture = mixture;
    }

    public Boolean getPrintOnEdge() {
        return printOnEdge;
    }

    public void setPrintOnEdge(Boolean printOnEdge) {
        this.printOnEdge = printOnEdge;
    }

    public Boolean getPrintWithoutSerialNumber() {
        return printWithoutSerialNumber;
    }

    public void setPrintWithoutSerialNumber(Boolean printWithoutSerialNumber) {
        this.printWithoutSerialNumber = printWithoutSerialNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getStartOrderDate() {
        return startOrderDate;
    }

    public void setStartOrderDate(Date startOrderDate) {
        this.startOrderDate = startOrderDate;
    }

    public Date getOutOfOrderDate() {
        return outOfOrderDate;
    }

    public void setOutOfOrderDate(Date outOfOrderDate) {
        this.outOfOrderDate = outOfOrderDate;
    }

    public DocumentWrapper getDocumentWrapper() {
        return documentWrapper;
    }

    public void setDocumentWrapper(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
    }
}
