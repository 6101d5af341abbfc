/*
 * Serializable holder for a division group's id, with only a getter and setter.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

/** A group of divisions. */
public class DivGroup implements Serializable {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
