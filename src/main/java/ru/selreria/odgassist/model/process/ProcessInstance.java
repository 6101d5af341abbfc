/*
 * Holds one process run: its batch number, division tasks, result points, child instances, source
 * template, state, creator and owners, predefined specification versions, source instance, engine
 * instance id, start date, free text fields and a map of passing parameters. Tasks sit in a
 * concurrent key set, while the other collections are plain lists, sets and a hash map. toString
 * joins the template and the id, and getAssignedUsers returns the same task set as getTasks.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;

/** An ODG process instance; its id is the Camunda business key. */
public class ProcessInstance implements Serializable {

    private Long id;
    private String batchNumber;
    /**
     * A ConcurrentHashMap key set allows concurrent adds and removals, and iterating it never
     * throws ConcurrentModificationException. Adding null throws NullPointerException.
     * DivisionTask has no equals or hashCode, so tasks are told apart by identity.
     */
    private Set<DivisionTask> tasks = ConcurrentHashMap.newKeySet();
    private List<DesktopSweepPointV2> points = new ArrayList<>();
    private List<ProcessInstance> childInstances = new ArrayList<>();
    private ProcessTemplate template;
    /**
     * A new instance starts in NOT_STARTED.
     */
    private ProcessState state = ProcessState.NOT_STARTED;
    private MasterUser processCreator;
    private Set<MasterUser> owners = new HashSet<>();
    private List<SpecificationVersion> predefinedSpecifications = new ArrayList<>();
    /**
     * sourceProcessInstance and hasParent are set separately, so neither follows from the other.
     */
    private ProcessInstance sourceProcessInstance;
    /**
     * Starts false and its setter takes a primitive, so getHasParent never returns null.
     */
    private Boolean hasParent = false;
    private String camundaProcessInstanceId;
    private Date startDate;
    private String additionalDescription;
    private String closeReason;
    /**
     * A plain HashMap that accepts null keys and values. setPassingParameters stores the given map
     * itself.
     */
    private Map<String, Object> passingParameters = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Set<DivisionTask> getTasks() {
        return tasks;
    }

    public List<DesktopSweepPointV2> getPoints() {
        return points;
    }

    public void setPoints(List<DesktopSweepPointV2> points) {
        this.points = points;
    }

    public List<ProcessInstance> getChildInstances() {
        return childInstances;
    }

    public ProcessTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ProcessTemplate template) {
        this.template = template;
    }

    @Override
    public String toString() {
        // Uses string concatenation, so a null template prints as "null". With id 42 and no
        // template, the result is "null №42".
        return template + " №" + id;
    }

    public ProcessState getState() {
        return state;
    }

    public void setState(ProcessState state) {
        this.state = state;
    }

    public MasterUser getProcessCreator() {
        return processCreator;
    }

    public void setProcessCreator(MasterUser processCreator) {
        this.processCreator = processCreator;
    }

    public Set<MasterUser> getOwners() {
        return owners;
    }

    public List<SpecificationVersion> getPredefinedSpecifications() {
        return predefinedSpecifications;
    }

    public ProcessInstance getSourceProcessInstance() {
        return sourceProcessInstance;
    }

    public void setSourceProcessInstance(ProcessInstance sourceProcessInstance) {
        this.sourceProcessInstance = sourceProcessInstance;
    }

    public Boolean getHasParent() {
        return hasParent;
    }

    public void setHasParent(boolean hasParent) {
        this.hasParent = hasParent;
    }

    public String getCamundaProcessInstanceId() {
        return camundaProcessInstanceId;
    }

    public void setCamundaProcessInstanceId(String camundaProcessInstanceId) {
        this.camundaProcessInstanceId = camundaProcessInstanceId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public void setAdditionalDescription(String additionalDescription) {
        this.additionalDescription = additionalDescription;
    }

    public String getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(String closeReason) {
        this.closeReason = closeReason;
    }

    public Map<String, Object> getPassingParameters() {
        return passingParameters;
    }

    public void setPassingParameters(Map<String, Object> passingParameters) {
        this.passingParameters = passingParameters;
    }

    /**
     * Returns the same live task set as getTasks, so a change made through either accessor shows
     * in both.
     */
    public Set<DivisionTask> getAssignedUsers() {
        return tasks;
    }
}
