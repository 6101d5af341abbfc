/*
 * Serializable description of a kind of resource: its name, the division it is specified for, a
 * supertype and three free-text fields for storage type, storage condition and instructions.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import ru.selreria.odgassist.model.Division;

public class ResourceType implements Serializable {

    private String name;
    private Division specifiedDivision;
    /**
     * One of the ResourceSupertype constants, of which EQUIPMENT is the only one, or null when
     * unset.
     */
    private ResourceSupertype resourceSupertype;
    /**
     * Plain text rather than an enum, so any value is accepted without a check.
     */
    private String resourceStorageType;
    private String storageCondition;
    private String instructionsText;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Division getSpecifiedDivision() {
        return specifiedDivision;
    }

    public void setSpecifiedDivision(Division specifiedDivision) {
        this.specifiedDivision = specifiedDivision;
    }

    public ResourceSupertype getResourceSupertype() {
        return resourceSupertype;
    }

    public void setResourceSupertype(ResourceSupertype resourceSupertype) {
        this.resourceSupertype = resourceSupertype;
    }

    public String getResourceStorageType() {
        return resourceStorageType;
    }

    public void setResourceStorageType(String resourceStorageType) {
        this.resourceStorageType = resourceStorageType;
    }

    public String getStorageCondition() {
        return storageCondition;
    }

    public void setStorageCondition(String storageCondition) {
        this.storageCondition = storageCondition;
    }

    public String getInstructionsText() {
        return instructionsText;
    }

    public void setInstructionsText(String instructionsText) {
        this.instructionsText = instructionsText;
    }

    /**
     * Returns the name alone, null until setName; ResourceInstallation's toString uses its own
     * name field instead of this one.
     */
    @Override
    public String toString() {
        return name;
    }
}
