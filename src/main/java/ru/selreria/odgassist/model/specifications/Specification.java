/*
 * Serializable named specification with an id and the process template it refers to; versions
 * point back to it through SpecificationVersion, and it holds no list of them.
 */
package ru.selreria.odgassist.model.specifications;

import java.io.Serializable;

import ru.selreria.odgassist.model.process.ProcessTemplate;

public class Specification implements Serializable {

    private Long id;
    private String name;
    private ProcessTemplate processTemplate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }
}
