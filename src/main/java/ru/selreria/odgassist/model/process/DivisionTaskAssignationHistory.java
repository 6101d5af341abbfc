/*
 * Stores a history entry with an id and a reference to one division task, through plain getters
 * and setters.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

public class DivisionTaskAssignationHistory implements Serializable {

    private Long id;
    private DivisionTask divisionTask;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }
}
