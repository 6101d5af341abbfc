/*
 * Serializable holder that groups the versions of one document under a root name and a work group.
 * The version list starts empty and has no setter. getDocumentTestArray returns the live list, so
 * callers add versions through it, while DocRepository.findByDocumentWrapper hands out a copy.
 */
package ru.od.print_control.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Holds the versions of one document. */
public class DocumentWrapper implements Serializable {

    private Long id;
    private String rootDocName;
    private WorkGroup workGroup;
    private List<Document> documentTestArray = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRootDocName() {
        return rootDocName;
    }

    public void setRootDocName(String rootDocName) {
        this.rootDocName = rootDocName;
    }

    public WorkGroup getWorkGroup() {
        return workGroup;
    }

    public void setWorkGroup(WorkGroup workGroup) {
        this.workGroup = workGroup;
    }

    public List<Document> getDocumentTestArray() {
        return documentTestArray;
    }
}
