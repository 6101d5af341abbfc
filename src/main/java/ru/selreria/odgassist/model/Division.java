/*
 * Holds the settings of a template division: its points, type, an optional mirrored division id,
 * an assignment property, tags, timing values, a double-check flag and the user assignments tied
 * to it. The collections start empty. Points can be replaced through a setter, while
 * divisionUserAssignments only changes through the list its getter returns.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A division (block) of a process template. */
public class Division implements Serializable {

    private Long id;
    private String name;
    /**
     * setPoints stores the given list itself, and Point.setDivision does not add a point to this
     * list, so the two sides are kept in step by callers.
     */
    private List<Point> points = new ArrayList<>();
    private DivisionType divisionType;
    private Long mirroredDivisionId;
    private String assignationProperty;
    /**
     * Starts as an empty string rather than null, though setTags can still store null.
     */
    private String tags = "";
    private Long processTimeValue;
    private Integer timeInHoursToNotifyWorker;
    /**
     * The field starts false and its setter takes a primitive boolean, so
     * getDoubleCheckIsObligatory never returns null.
     */
    private Boolean doubleCheckIsObligatory = false;
    private List<DivisionUserAssignment> divisionUserAssignments = new ArrayList<>();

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

    @Override
    public String toString() {
        // Returns the name as is, so it gives null when no name is set.
        return name;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public DivisionType getDivisionType() {
        return divisionType;
    }

    public void setDivisionType(DivisionType divisionType) {
        this.divisionType = divisionType;
    }

    public Long getMirroredDivisionId() {
        return mirroredDivisionId;
    }

    public void setMirroredDivisionId(Long mirroredDivisionId) {
        this.mirroredDivisionId = mirroredDivisionId;
    }

    public String getAssignationProperty() {
        return assignationProperty;
    }

    public void setAssignationProperty(String assignationProperty) {
        this.assignationProperty = assignationProperty;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public Long getProcessTimeValue() {
        return processTimeValue;
    }

    public void setProcessTimeValue(Long processTimeValue) {
        this.processTimeValue = processTimeValue;
    }

    public Integer getTimeInHoursToNotifyWorker() {
        return timeInHoursToNotifyWorker;
    }

    public void setTimeInHoursToNotifyWorker(Integer timeInHoursToNotifyWorker) {
        this.timeInHoursToNotifyWorker = timeInHoursToNotifyWorker;
    }

    public Boolean getDoubleCheckIsObligatory() {
        return doubleCheckIsObligatory;
    }

    public void setDoubleCheckIsObligatory(boolean doubleCheckIsObligatory) {
        this.doubleCheckIsObligatory = doubleCheckIsObligatory;
    }

    public List<DivisionUserAssignment> getDivisionUserAssignments() {
        return divisionUserAssignments;
    }
}
