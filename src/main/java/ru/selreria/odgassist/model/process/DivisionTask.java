/*
 * Tracks one division's run inside a process instance. It holds the division and process, the
 * users allowed to work on it, the results filled in, run, completion, decline and check flags,
 * the tasks and templates it created, an execution id, several dates, and who closed it and when.
 * Collections have no setters and are changed through their getters.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;

/** One division (block) of a process instance. */
public class DivisionTask implements Serializable {

    private Long id;
    private Division division;
    /**
     * setProcess does not add this task to ProcessInstance.tasks, so both sides are set by
     * callers.
     */
    private ProcessInstance process;
    /**
     * FieldUser does not override equals or hashCode, so users here are told apart by identity.
     */
    private Set<FieldUser> accessedUsers = new HashSet<>();
    /**
     * Each result carries its own process reference, which adding it here does not set.
     */
    private List<DesktopSweepPointV2> taskResults = new ArrayList<>();
    /**
     * Starts false and is set only through a primitive setter, so getCanBeRun never returns null;
     * the same holds for hasTriggers.
     */
    private Boolean canBeRun = false;
    private boolean complete;
    private List<ProcessTemplate> createdProcessTemplates = new ArrayList<>();
    private List<DivisionTask> createdDivisionTasks = new ArrayList<>();
    private String pseudoname;
    private String executionId;
    private boolean beenDeclined;
    private Date bpmnStartDate;
    private Date creationDate;
    private Date deadLine;
    private Date notificationTime;
    private boolean fullyChecked;
    private Boolean hasTriggers = false;
    /**
     * closeUser and closeTime are set separately, so nothing here keeps one set whenever the other
     * is.
     */
    private MasterUser closeUser;
    private Date closeTime;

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

    public ProcessInstance getProcess() {
        return process;
    }

    public void setProcess(ProcessInstance process) {
        this.process = process;
    }

    public Set<FieldUser> getAccessedUsers() {
        return accessedUsers;
    }

    public List<DesktopSweepPointV2> getTaskResults() {
        return taskResults;
    }

    public Boolean getCanBeRun() {
        return canBeRun;
    }

    public void setCanBeRun(boolean canBeRun) {
        this.canBeRun = canBeRun;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public List<ProcessTemplate> getCreatedProcessTemplates() {
        return createdProcessTemplates;
    }

    public List<DivisionTask> getCreatedDivisionTasks() {
        return createdDivisionTasks;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    public void setPseudoname(String pseudoname) {
        this.pseudoname = pseudoname;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public boolean isBeenDeclined() {
        return beenDeclined;
    }

    public void setBeenDeclined(boolean beenDeclined) {
        this.beenDeclined = beenDeclined;
    }

    public Date getBpmnStartDate() {
        return bpmnStartDate;
    }

    public void setBpmnStartDate(Date bpmnStartDate) {
        this.bpmnStartDate = bpmnStartDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(Date deadLine) {
        this.deadLine = deadLine;
    }

    public void setNotificationTime(Date notificationTime) {
        this.notificationTime = notificationTime;
    }

    public boolean isFullyChecked() {
        return fullyChecked;
    }

    public void setFullyChecked(boolean fullyChecked) {
        this.fullyChecked = fullyChecked;
    }

    public Boolean getHasTriggers() {
        return hasTriggers;
    }

    public void setHasTriggers(boolean hasTriggers) {
        this.hasTriggers = hasTriggers;
    }

    public MasterUser getCloseUser() {
        return closeUser;
    }

    public void setCloseUser(MasterUser closeUser) {
        this.closeUser = closeUser;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = closeTime;
    }
}
