/*
 * Describes one question of a division: its name, tags, answer type, owning division, unit text,
 * alarm flag, high and low action levels, precision, stash and optional flags, and resource type.
 * DesktopSweepPointV2 extends it and copies these fields through the setters.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

import ru.selreria.odgassist.model.resource.ResourceType;

/** A point (question) of a division. */
public class Point implements Serializable {

    private Long id;
    private String name;
    /**
     * Starts as an empty string rather than null.
     */
    private String tags = "";
    private PointType pointType;
    /**
     * setDivision does not add this point to Division.points, so the back reference and the
     * division's list are set separately.
     */
    private Division division;
    private String dimensions;
    private boolean alarm;
    /**
     * Both action levels are nullable and have no default.
     */
    private Double hiActionLevel;
    private Double loActionLevel;
    /**
     * precision, stashed and optionalToFill are wrapper types with non-null defaults whose setters
     * take primitives, so their getters never return null.
     */
    private Integer precision = 0;
    private Boolean stashed = false;
    private Boolean optionalToFill = false;
    private ResourceType resourceType;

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

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public PointType getPointType() {
        return pointType;
    }

    public void setPointType(PointType pointType) {
        this.pointType = pointType;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public Double getHiActionLevel() {
        return hiActionLevel;
    }

    public void setHiActionLevel(Double hiActionLevel) {
        this.hiActionLevel = hiActionLevel;
    }

    public Double getLoActionLevel() {
        return loActionLevel;
    }

    public void setLoActionLevel(Double loActionLevel) {
        this.loActionLevel = loActionLevel;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public Boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    public Boolean getOptionalToFill() {
        return optionalToFill;
    }

    public void setOptionalToFill(boolean optionalToFill) {
        this.optionalToFill = optionalToFill;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }
}
