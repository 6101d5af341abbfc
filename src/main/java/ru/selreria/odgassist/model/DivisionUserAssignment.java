/*
 * Holds one division reference, read and replaced through a getter and setter, with no id of its
 * own.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

public class DivisionUserAssignment implements Serializable {

    private Division assignmentDivision;

    public Division getAssignmentDivision() {
        return assignmentDivision;
    }

    public void setAssignmentDivision(Division assignmentDivision) {
        this.assignmentDivision = assignmentDivision;
    }
}
