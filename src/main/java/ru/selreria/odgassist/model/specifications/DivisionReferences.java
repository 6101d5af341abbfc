/*
 * Serializable wrapper around one division, with no id of its own; SpecificationVersion keeps a
 * list of these.
 */
package ru.selreria.odgassist.model.specifications;

import java.io.Serializable;

import ru.selreria.odgassist.model.Division;

public class DivisionReferences implements Serializable {

    private Division division;

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }
}
