/*
 * Serializable record of a storage position: an id plus the division group it is tied to, each
 * settable and nullable.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import ru.selreria.odgassist.model.DivGroup;

public class ResourceStoragePosition implements Serializable {

    private Long id;
    private DivGroup divGroup;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }
}
