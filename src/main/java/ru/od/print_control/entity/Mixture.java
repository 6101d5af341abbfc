/*
 * Serializable bean holding only a name; Document.getMixture refers to it.
 */
package ru.od.print_control.entity;

import java.io.Serializable;

public class Mixture implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
