/*
 * Serializable holder of an id and one division, with getters and setters; it keeps no other
 * properties.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import ru.selreria.odgassist.model.Division;

public class DivisionResourceProperties implements Serializable {

    private Long id;
    private Division division;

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
}
