/*
 * Serializable plan that groups Capa objects under a process, a plan state and creation, approval
 * and closing dates. sourceCapaPlan refers to another plan of the same type, so plans can form a
 * chain. The state and the dates are set independently, with no check that they agree.
 * capaElements starts empty, has no setter and is returned live, so callers fill it through
 * getCapaElements; a CapaTimingController can be built on that list.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.selreria.odgassist.model.process.ProcessInstance;

/** A plan of CAPA actions of a process. */
public class CapaPlan implements Serializable {

    private Long id;
    private CapaPlan sourceCapaPlan;
    private ProcessInstance capaProcessInstance;
    private CapaPlanState capaPlanState;
    /**
     * Unlike Capa.creationDate, this has no initial value and stays null until it is set.
     */
    private Date creationDate;
    private Date approvalDate;
    private Date closingDate;
    private List<Capa> capaElements = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public CapaPlan getSourceCapaPlan() {
        return sourceCapaPlan;
    }

    public void setSourceCapaPlan(CapaPlan sourceCapaPlan) {
        this.sourceCapaPlan = sourceCapaPlan;
    }

    public ProcessInstance getCapaProcessInstance() {
        return capaProcessInstance;
    }

    public void setCapaProcessInstance(ProcessInstance capaProcessInstance) {
        this.capaProcessInstance = capaProcessInstance;
    }

    public CapaPlanState getCapaPlanState() {
        return capaPlanState;
    }

    public void setCapaPlanState(CapaPlanState capaPlanState) {
        this.capaPlanState = capaPlanState;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(Date approvalDate) {
        this.approvalDate = approvalDate;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date closingDate) {
        this.closingDate = closingDate;
    }

    public List<Capa> getCapaElements() {
        return capaElements;
    }
}
