/*
 * Serializable record of one signature string tied to the context it was given in: a process
 * instance, a division task, a master user and print-control document objects. Every link is an
 * independent nullable field with its own setter, so which of them are filled is up to the caller.
 */
package ru.selreria.odgassist.model.signatures;

import java.io.Serializable;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

public class DocumentSignature implements Serializable {

    /**
     * Own key of the signature record, null until assigned.
     */
    private Long id;
    /**
     * Stored as given; nothing here checks or computes it.
     */
    private String signature;
    private ProcessInstance processInstance;
    private MasterUser masterUser;
    private DivisionTask divisionTask;
    private Word365Hotseat word365Hotseat;
    /**
     * The wrapper and the document are separate fields and are not checked against each other.
     */
    private DocumentWrapper documentWrapper;
    private Document document;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public void setWord365Hotseat(Word365Hotseat word365Hotseat) {
        this.word365Hotseat = word365Hotseat;
    }

    public DocumentWrapper getDocumentWrapper() {
        return documentWrapper;
    }

    public void setDocumentWrapper(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
