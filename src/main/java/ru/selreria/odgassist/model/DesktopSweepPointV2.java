/*
 * Holds a filled-in answer as a Point subclass. It adds the parent point being answered, the
 * maker, several value slots (date, number, flag, free text and chosen parameters), the owning
 * process, photo file names and a few links. The copy constructor duplicates both the inherited
 * Point fields and its own fields, copying the two collections into new containers.
 * getStringValueRepresentation picks whichever value slot is filled, in a fixed priority order,
 * and turns it into text.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceOperation;

/** A result: the answer to its parent point within a process. */
public class DesktopSweepPointV2 extends Point implements Serializable {

    private Point parentPoint;
    private FieldUser maker;
    private Date dateValue;
    private Double doubleValue;
    private Boolean flagValue;
    private ResourceOperation resourceOperation;
    private String selectedFreeParameter;
    /**
     * ParameterStringParameters does not override equals or hashCode, so this set tells entries
     * apart by identity: two objects with the same name are both kept. There is no setter, so the
     * set is changed through the getter.
     */
    private Set<ParameterStringParameters> selectedParameters = new HashSet<>();
    private ProcessInstance process;
    /**
     * There is no setter; file names are added to or removed from the list returned by the getter.
     */
    private List<String> photoFileNames = new ArrayList<>();
    /**
     * Defaults to the moment the object is built; the copy constructor then overwrites it with the
     * source's value.
     */
    private Date fixDate = new Date();
    private String spreadSheetPath;
    private Long mixtureDataId;
    private DivisionTask placeHolderForUsers;

    public DesktopSweepPointV2() {
    }

    /**
     * Copies inherited fields through Point's setters and does not call setId, so the copy has no
     * id. setPrecision, setStashed and setOptionalToFill take primitives, so the source's
     * precision, stashed and optionalToFill must be non-null or unboxing throws
     * NullPointerException. Point references such as parentPoint, maker and process are shared
     * with the source.
     */
    public DesktopSweepPointV2(DesktopSweepPointV2 source) {
        setName(source.getName());
        setTags(source.getTags());
        setPointType(source.getPointType());
        setDivision(source.getDivision());
        setDimensions(source.getDimensions());
        setAlarm(source.isAlarm());
        setHiActionLevel(source.getHiActionLevel());
        setLoActionLevel(source.getLoActionLevel());
        setPrecision(source.getPrecision());
        setStashed(source.getStashed());
        setOptionalToFill(source.getOptionalToFill());
        setResourceType(source.getResourceType());
        this.parentPoint = source.parentPoint;
        this.maker = source.maker;
        this.dateValue = source.dateValue;
        this.doubleValue = source.doubleValue;
        this.flagValue = source.flagValue;
        this.resourceOperation = source.resourceOperation;
        this.selectedFreeParameter = source.selectedFreeParameter;
        // A new set over the same elements, so adding to or removing from the copy's set leaves
        // the source's set unchanged.
        this.selectedParameters = new HashSet<>(source.selectedParameters);
        this.process = source.process;
        this.photoFileNames = new ArrayList<>(source.photoFileNames);
        this.fixDate = source.fixDate;
        this.spreadSheetPath = source.spreadSheetPath;
        this.mixtureDataId = source.mixtureDataId;
        this.placeHolderForUsers = source.placeHolderForUsers;
    }

    public Point getParentPoint() {
        return parentPoint;
    }

    public void setParentPoint(Point parentPoint) {
        this.parentPoint = parentPoint;
    }

    public FieldUser getMaker() {
        return maker;
    }

    public void setMaker(FieldUser maker) {
        this.maker = maker;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public Boolean getFlagValue() {
        return flagValue;
    }

    public void setFlagValue(Boolean flagValue) {
        this.flagValue = flagValue;
    }

    public ResourceOperation getResourceOperation() {
        return resourceOperation;
    }

    public void setResourceOperation(ResourceOperation resourceOperation) {
        this.resourceOperation = resourceOperation;
    }

    public String getSelectedFreeParameter() {
        return selectedFreeParameter;
    }

    public void setSelectedFreeParameter(String selectedFreeParameter) {
        this.selectedFreeParameter = selectedFreeParameter;
    }

    public Set<ParameterStringParameters> getSelectedParameters() {
        return selectedParameters;
    }

    public ProcessInstance getProcess() {
        return process;
    }

    public void setProcess(ProcessInstance process) {
        this.process = process;
    }

    public List<String> getPhotoFileNames() {
        return photoFileNames;
    }

    public Date getFixDate() {
        return fixDate;
    }

    public void setFixDate(Date fixDate) {
        this.fixDate = fixDate;
    }

    public String getSpreadSheetPath() {
        return spreadSheetPath;
    }

    public void setSpreadSheetPath(String spreadSheetPath) {
        this.spreadSheetPath = spreadSheetPath;
    }

    public Long getMixtureDataId() {
        return mixtureDataId;
    }

    public void setMixtureDataId(Long mixtureDataId) {
        this.mixtureDataId = mixtureDataId;
    }

    public DivisionTask getPlaceHolderForUsers() {
        return placeHolderForUsers;
    }

    public void setPlaceHolderForUsers(DivisionTask placeHolderForUsers) {
        this.placeHolderForUsers = placeHolderForUsers;
    }

    /**
     * Returns the first filled slot in this order: free parameter, number, flag, chosen
     * parameters, date. For example, with selectedFreeParameter "ok" and doubleValue 3.5 the
     * result is "ok". With only doubleValue 2.0 set, it is "2.0". A non-null empty free parameter
     * still wins and yields an empty string. When nothing is set, the result is an empty string.
     */
    public String getStringValueRepresentation() {
        if (selectedFreeParameter != null) {
            return selectedFreeParameter;
        }
        if (doubleValue != null) {
            return doubleValue.toString();
        }
        if (flagValue != null) {
            return flagValue.toString();
        }
        if (!selectedParameters.isEmpty()) {
            // Names are joined with ";" in HashSet iteration order, which is not defined. Two
            // parameters A and B may therefore come out as "A;B" or "B;A".
            return selectedParameters.stream().map(ParameterStringParameters::getName).collect(Collectors.joining(";"));
        }
        if (dateValue != null) {
            // A new formatter on each call, because SimpleDateFormat instances are not
            // thread-safe. It uses the default time zone and renders day, month, four-digit year,
            // then 24-hour hours and minutes.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(dateValue);
        }
        return "";
    }
}
