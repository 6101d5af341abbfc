/*
 * Holds a named parameter option with an optional id and lead fault type. The only constructor
 * takes a name, and toString returns that name.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

/** A selectable parameter value of a point. */
public class ParameterStringParameters implements Serializable {

    private Long id;
    private String name;
    private FaultTypeEnum leadFaultType;

    /**
     * No no-argument constructor is declared, so every instance is built with a name, which may
     * still be null.
     */
    public ParameterStringParameters(String name) {
        this.name = name;
    }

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

    public FaultTypeEnum getLeadFaultType() {
        return leadFaultType;
    }

    public void setLeadFaultType(FaultTypeEnum leadFaultType) {
        this.leadFaultType = leadFaultType;
    }

    @Override
    public String toString() {
        return name;
    }
}
