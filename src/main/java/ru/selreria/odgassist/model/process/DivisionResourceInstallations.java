/*
 * Links one division of one process instance to a DivisionResourceProperties value, with an id.
 * All three links are plain references set through setters.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;

public class DivisionResourceInstallations implements Serializable {

    private Long id;
    private Division division;
    private ProcessInstance processInstance;
    private DivisionResourceProperties divisionResourceProperties;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public void setDivisionResourceProperties(DivisionResourceProperties divisionResourceProperties) {
        this.divisionResourceProperties = divisionResourceProperties;
    }
}
