/*
 * Serializable data holder for a process template's id, name, usability flag, divisions and two
 * process-definition references, with plain getters and setters.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.Division;

/** A process template: its divisions and BPMN file. */
public class ProcessTemplate implements Serializable {

    private Long id;
    private String name;
    private boolean canBeUsed;
    /**
     * Starts empty and has no setter, so divisions change only through the list getDivisions
     * returns, which is this same instance; callers that edit it edit the template's own list.
     */
    private List<Division> divisions = new ArrayList<>();
    private String bpmPath;
    private String camundaDefinitionId;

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

    public boolean isCanBeUsed() {
        return canBeUsed;
    }

    public void setCanBeUsed(boolean canBeUsed) {
        this.canBeUsed = canBeUsed;
    }

    public List<Division> getDivisions() {
        return divisions;
    }

    public String getBpmPath() {
        return bpmPath;
    }

    public void setBpmPath(String bpmPath) {
        this.bpmPath = bpmPath;
    }

    public String getCamundaDefinitionId() {
        return camundaDefinitionId;
    }

    public void setCamundaDefinitionId(String camundaDefinitionId) {
        this.camundaDefinitionId = camundaDefinitionId;
    }

    /**
     * Returns the name alone, which is null until setName is called.
     */
    @Override
    public String toString() {
        return name;
    }
}
