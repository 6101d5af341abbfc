/*
 * Serializable CAPA record holding a state, several flags, dates, the responsible and creating
 * users, the owning process and two lists of other Capa objects. CapaTimingController reads date,
 * dateOfEnding and shouldBeFinishedBefore and shifts the two dates in place, so those three fields
 * together define the scheduling. Both lists start empty, have no setters and are returned live.
 * The copy constructor duplicates everything except id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.selreria.odgassist.model.process.ProcessInstance;

/** A CAPA action; date is its start, dateOfEnding its end. */
public class Capa implements Serializable {

    private Long id;
    private String comments;
    private Date date;
    private ProcessInstance processInstance;
    private CapaState capaState;
    private boolean requestToComplete;
    private boolean changed;
    private boolean firstSave;
    private boolean notInList;
    private boolean closed;
    private boolean active;
    private Date realClosingDate;
    /**
     * Set to the current time when any constructor runs; the copy constructor then overwrites it
     * with the source's value, so a copy keeps the original creation time.
     */
    private Date creationDate = new Date();
    private Date dateOfEnding;
    private UserForDev responsibleUserForDev;
    private UserForDev creationUserForDev;
    /**
     * The Capa that must end before this one starts; CapaTimingController moves date to the latest
     * dateOfEnding among them and ignores entries whose dateOfEnding is null.
     */
    private List<Capa> shouldBeFinishedBefore = new ArrayList<>();
    private List<Capa> capasHistory = new ArrayList<>();

    public Capa() {
    }

    /**
     * Copies every field except id, which stays null. Both lists are new ArrayLists over the same
     * Capa objects, so adding to the copy's lists leaves the source's lists alone, but editing a
     * listed Capa shows in both. The Date objects are shared too.
     */
    public Capa(Capa source) {
        this.comments = source.comments;
        this.date = source.date;
        this.processInstance = source.processInstance;
        this.capaState = source.capaState;
        this.requestToComplete = source.requestToComplete;
        this.changed = source.changed;
        this.firstSave = source.firstSave;
        this.notInList = source.notInList;
        this.closed = source.closed;
        this.active = source.active;
        this.realClosingDate = source.realClosingDate;
        this.creationDate = source.creationDate;
        this.dateOfEnding = source.dateOfEnding;
        this.responsibleUserForDev = source.responsibleUserForDev;
        this.creationUserForDev = source.creationUserForDev;
        this.shouldBeFinishedBefore = new ArrayList<>(source.shouldBeFinishedBefore);
        this.capasHistory = new ArrayList<>(source.capasHistory);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Date getDate() {
        return date;
    }

    /**
     * CapaTimingController passes in a predecessor's own dateOfEnding object, so after a shift two
     * Capa hold one Date instance.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public CapaState getCapaState() {
        return capaState;
    }

    public void setCapaState(CapaState capaState) {
        this.capaState = capaState;
    }

    public void setRequestToComplete(boolean requestToComplete) {
        this.requestToComplete = requestToComplete;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isFirstSave() {
        return firstSave;
    }

    public void setFirstSave(boolean firstSave) {
        this.firstSave = firstSave;
    }

    public boolean isNotInList() {
        return notInList;
    }

    public void setNotInList(boolean notInList) {
        this.notInList = notInList;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRealClosingDate(Date realClosingDate) {
        this.realClosingDate = realClosingDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getDateOfEnding() {
        return dateOfEnding;
    }

    /**
     * CapaTimingController sets this to the new start plus the old duration: a Capa from day 1 to
     * day 4 that is moved to day 10 ends on day 13. A null end stays null while the start still
     * moves.
     */
    public void setDateOfEnding(Date dateOfEnding) {
        this.dateOfEnding = dateOfEnding;
    }

    public UserForDev getResponsibleUserForDev() {
        return responsibleUserForDev;
    }

    public void setResponsibleUserForDev(UserForDev responsibleUserForDev) {
        this.responsibleUserForDev = responsibleUserForDev;
    }

    public UserForDev getCreationUserForDev() {
        return creationUserForDev;
    }

    public void setCreationUserForDev(UserForDev creationUserForDev) {
        this.creationUserForDev = creationUserForDev;
    }

    /**
     * Returns the live list; adding to it is how a predecessor is declared to
     * CapaTimingController.
     */
    public List<Capa> getShouldBeFinishedBefore() {
        return shouldBeFinishedBefore;
    }

    public List<Capa> getCapasHistory() {
        return capasHistory;
    }
}
