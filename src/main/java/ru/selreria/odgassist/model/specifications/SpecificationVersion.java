/*
 * Serializable numbered version of a specification holding its own list of division references;
 * the version points to its specification, not the other way round.
 */
package ru.selreria.odgassist.model.specifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpecificationVersion implements Serializable {

    private Long id;
    private Specification specification;
    /**
     * Primitive int, so an unset version reads as 0 rather than null.
     */
    private int version;
    private List<DivisionReferences> divisionReferences = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Specification getSpecification() {
        return specification;
    }

    public void setSpecification(Specification specification) {
        this.specification = specification;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<DivisionReferences> getDivisionReferences() {
        return divisionReferences;
    }

    /**
     * Replaces the list instance, unlike ProcessTemplate whose list can only be edited in place;
     * passing null makes getDivisionReferences return null.
     */
    public void setDivisionReferences(List<DivisionReferences> divisionReferences) {
        this.divisionReferences = divisionReferences;
    }
}
