/*
 * Serializable record of one installed resource: its type, storage position, purity, expiration,
 * user and two linked process instances, plus dates, measured values and hardware details as plain
 * fields. The two expiry getters derive their results from the expiration's fixed date and the
 * current clock, so repeated calls can give different answers. Both treat a missing expiration or
 * a missing fixed date as no deadline, one returning Double.MAX_VALUE and the other null.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.expiration.Expiration;

/** One installed resource. */
public class ResourceInstallation implements Serializable {

    private Long id;
    private ResourceType resourceType;
    /**
     * Two separate process-instance links; nothing here keeps them consistent with each other.
     */
    private ProcessInstance startedCreationProcessInstance;
    private ProcessInstance childProcessInstance;
    /**
     * Boxed Boolean, so it has three states: true, false, and null when never set.
     */
    private Boolean enabled;
    private String internalIdentifier;
    private String codeText;
    private String dimensions;
    private Date removalDate;
    /**
     * Primitive double, so it reads 0.0 until set and can never be null, unlike activeMaterial and
     * waterComponent.
     */
    private double currentValue;
    private Date installationDate;
    private Date lastQualificationDate;
    private Date actualityDate;
    private String developer;
    private String serialNumber;
    private String notes;
    /**
     * Nullable Double, while waterComponent is a nullable Float of single precision; keep the two
     * types in mind when copying values between them.
     */
    private Double activeMaterial;
    private Float waterComponent;
    private String hardwareAddress;
    private String hardwareConverterName;
    private ResourceStoragePosition resourceStoragePosition;
    private Purity purity;
    private String nameOfResource;
    private FieldUser fieldUser;
    /**
     * Source of both expiry getters; null means the resource has no deadline.
     */
    private Expiration expiration;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ProcessInstance getStartedCreationProcessInstance() {
        return startedCreationProcessInstance;
    }

    public void setStartedCreationProcessInstance(ProcessInstance startedCreationProcessInstance) {
        this.startedCreationProcessInstance = startedCreationProcessInstance;
    }

    public ProcessInstance getChildProcessInstance() {
        return childProcessInstance;
    }

    public void setChildProcessInstance(ProcessInstance childProcessInstance) {
        this.childProcessInstance = childProcessInstance;
    }

    /**
     * Returns the boxed value as is, so a test such as if (getEnabled()) throws
     * NullPointerException when the flag was never set.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getInternalIdentifier() {
        return internalIdentifier;
    }

    public void setInternalIdentifier(String internalIdentifier) {
        this.internalIdentifier = internalIdentifier;
    }

    public String getCodeText() {
        return codeText;
    }

    public void setCodeText(String codeText) {
        this.codeText = codeText;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public Date getRemovalDate() {
        return removalDate;
    }

    public void setRemovalDate(Date removalDate) {
        this.removalDate = removalDate;
    }

    /**
     * Days left until the fixed date of the expiration (negative once passed); without a fixed
     * date the resource never expires.
     */
    public double getExpireTime() {
        // A caller sorting ascending by this value puts resources without a deadline after every
        // dated one.
        if (expiration == null || expiration.getFixedDate() == null) {
            return Double.MAX_VALUE;
        }
        // Milliseconds left divided by the 86,400,000 in a day, in double arithmetic so fractions
        // survive: a fixed date 36 hours ahead gives 1.5, one 12 hours past gives -0.5.
        return (expiration.getFixedDate().getTime() - System.currentTimeMillis()) / (double) TimeUnit.DAYS.toMillis(1);
    }

    /**
     * Calendar days from today to the fixed date of the expiration, or null without one.
     */
    public Long getExpireTimeDays() {
        // Null here, unlike the Double.MAX_VALUE of getExpireTime; unboxing this result into a
        // long throws NullPointerException.
        if (expiration == null || expiration.getFixedDate() == null) {
            return null;
        }
        // Both ends become dates in the system default zone before whole days are counted, so the
        // time of day is dropped: at 23:00 with a fixed date of 01:00 the next day this returns 1
        // while getExpireTime gives about 0.08, and a fixed date earlier today returns 0.
        return ChronoUnit.DAYS.between(LocalDate.now(),
                expiration.getFixedDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = currentValue;
    }

    public Date getInstallationDate() {
        return installationDate;
    }

    public void setInstallationDate(Date installationDate) {
        this.installationDate = installationDate;
    }

    public Date getLastQualificationDate() {
        return lastQualificationDate;
    }

    public void setLastQualificationDate(Date lastQualificationDate) {
        this.lastQualificationDate = lastQualificationDate;
    }

    public Date getActualityDate() {
        return actualityDate;
    }

    public void setActualityDate(Date actualityDate) {
        this.actualityDate = actualityDate;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Double getActiveMaterial() {
        return activeMaterial;
    }

    public void setActiveMaterial(Double activeMaterial) {
        this.activeMaterial = activeMaterial;
    }

    public Float getWaterComponent() {
        return waterComponent;
    }

    public void setWaterComponent(Float waterComponent) {
        this.waterComponent = waterComponent;
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }

    public String getHardwareConverterName() {
        return hardwareConverterName;
    }

    public void setHardwareConverterName(String hardwareConverterName) {
        this.hardwareConverterName = hardwareConverterName;
    }

    public ResourceStoragePosition getResourceStoragePosition() {
        return resourceStoragePosition;
    }

    public void setResourceStoragePosition(ResourceStoragePosition resourceStoragePosition) {
        this.resourceStoragePosition = resourceStoragePosition;
    }

    public Purity getPurity() {
        return purity;
    }

    public void setPurity(Purity purity) {
        this.purity = purity;
    }

    public String getNameOfResource() {
        return nameOfResource;
    }

    public void setNameOfResource(String nameOfResource) {
        this.nameOfResource = nameOfResource;
    }

    /**
     * Shows the installation's own name field, not the resource type's name, and null when unset.
     */
    @Override
    public String toString() {
        return nameOfResource;
    }

    public FieldUser getFieldUser() {
        return fieldUser;
    }

    public void setFieldUser(FieldUser fieldUser) {
        this.fieldUser = fieldUser;
    }

    public Expiration getExpiration() {
        return expiration;
    }

    public void setExpiration(Expiration expiration) {
        this.expiration = expiration;
    }
}
