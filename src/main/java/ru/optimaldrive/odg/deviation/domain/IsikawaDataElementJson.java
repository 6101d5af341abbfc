/*
 * Serializable tree node holding a name, the owning process and a list of child nodes of the same
 * type. children starts empty, has no setter and getChildren returns the live list, so the tree is
 * built by adding to it. Nothing checks for cycles or for a node added twice.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.process.ProcessInstance;

/** A node of an Ishikawa tree. */
public class IsikawaDataElementJson implements Serializable {

    private Long id;
    private String name;
    private ProcessInstance processInstance;
    private List<IsikawaDataElementJson> children = new ArrayList<>();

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

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public List<IsikawaDataElementJson> getChildren() {
        return children;
    }
}
