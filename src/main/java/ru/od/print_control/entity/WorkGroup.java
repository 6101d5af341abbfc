/*
 * Serializable group with a name and a parent of the same type, so groups form a chain that is
 * walked upward through getWorkGroup. The setters check nothing, so the parent may be null.
 */
package ru.od.print_control.entity;

import java.io.Serializable;

/** A print-control group; workGroup is the parent group. */
public class WorkGroup implements Serializable {

    private String groupName;
    private WorkGroup workGroup;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public WorkGroup getWorkGroup() {
        return workGroup;
    }

    public void setWorkGroup(WorkGroup workGroup) {
        this.workGroup = workGroup;
    }
}
