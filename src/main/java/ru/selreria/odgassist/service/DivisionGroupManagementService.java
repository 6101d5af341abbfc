/*
 * Keeps division groups in a map sorted by id. save stores a group under the id that
 * DefaultService.idFor returns for its current id, and lookup returns null for a null or unknown
 * id.
 */
package ru.selreria.odgassist.service;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import ru.selreria.odgassist.model.DivGroup;

/**
 * Division groups, kept in memory.
 */
public class DivisionGroupManagementService {
    private final Map<Long, DivGroup> divGroups = new ConcurrentSkipListMap<>();

    public void save(DivGroup divGroup) {
        divGroup.setId(DefaultService.idFor(divGroup.getId()));
        divGroups.put(divGroup.getId(), divGroup);
    }

    public DivGroup getDivGroupById(Long id) {
        return id == null ? null : divGroups.get(id);
    }
}
