/*
 * Division tag whose getValue gives the lowercase string stored with each constant.
 */
package ru.selreria.odgassist.model;

public enum DivisionTags {
    IGNORE_NO_ASSIGNMENT("ignore_no_assignment");

    private final String value;

    DivisionTags(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
