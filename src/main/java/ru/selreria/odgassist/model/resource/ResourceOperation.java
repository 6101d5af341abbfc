/*
 * Serializable record of one operation on an installed resource: which installation, what kind,
 * which field user and when.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.Date;

import ru.selreria.odgassist.model.FieldUser;

public class ResourceOperation implements Serializable {

    private Long id;
    private ResourceInstallation resourceInstallation;
    /**
     * A ResourceOperationType constant, where DOUBLE_CHECK is the only one; null until set.
     */
    private ResourceOperationType resourceOperationType;
    private FieldUser fieldUser;
    /**
     * Stamped with the time the object is constructed, so a new operation is dated at its creation
     * unless setOperationDate replaces it; the setter also accepts null.
     */
    private Date operationDate = new Date();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public ResourceOperationType getResourceOperationType() {
        return resourceOperationType;
    }

    public void setResourceOperationType(ResourceOperationType resourceOperationType) {
        this.resourceOperationType = resourceOperationType;
    }

    public FieldUser getFieldUser() {
        return fieldUser;
    }

    public void setFieldUser(FieldUser fieldUser) {
        this.fieldUser = fieldUser;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public void setOperationDate(Date operationDate) {
        this.operationDate = operationDate;
    }
}
