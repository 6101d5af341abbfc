/*
 * Keeps resource installations, their operations, expirations, storage positions and purities in
 * five in-memory maps keyed by id. Each map is a ConcurrentSkipListMap, so streams over values()
 * walk entries in ascending id order and tolerate concurrent writes. Every save writes the id
 * returned by DefaultService.idFor back onto the entity before storing it under that id, so a map
 * key always equals its entity's id. Lookups other than by id scan one whole map and compare the
 * linked object by reference (==), so only the very instance that was stored matches.
 */
package ru.selreria.odgassist.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.expiration.Expiration;

/**
 * Installed resources, their operations, expirations, storage positions and purities, kept in
 * memory.
 */
public class ResourceManagementService {
    /**
     * Sorted by id, so findFirst in findByChildProcessInstance returns the lowest-id match when
     * several qualify.
     */
    private final Map<Long, ResourceInstallation> installations = new ConcurrentSkipListMap<>();
    private final Map<Long, ResourceOperation> operations = new ConcurrentSkipListMap<>();
    private final Map<Long, Expiration> expirations = new ConcurrentSkipListMap<>();
    private final Map<Long, ResourceStoragePosition> storagePositions = new ConcurrentSkipListMap<>();
    private final Map<Long, Purity> purities = new ConcurrentSkipListMap<>();

    /**
     * DefaultService.idFor is given the current id and its result becomes the key; an entry
     * already stored under that key is replaced, not duplicated.
     */
    public void save(ResourceInstallation resourceInstallation) {
        resourceInstallation.setId(DefaultService.idFor(resourceInstallation.getId()));
        installations.put(resourceInstallation.getId(), resourceInstallation);
    }

    /**
     * Null is answered before the lookup because ConcurrentSkipListMap.get throws
     * NullPointerException for a null key.
     */
    public ResourceInstallation getResourceInstallation(Long id) {
        return id == null ? null : installations.get(id);
    }

    /**
     * The installation whose child process is this process, or null.
     */
    public ResourceInstallation findByChildProcessInstance(ProcessInstance processInstance) {
        if (processInstance == null) {
            return null;
        }
        // Reference comparison: another ProcessInstance object with the same fields does not
        // match.
        return installations.values().stream()
                .filter(i -> i.getChildProcessInstance() == processInstance)
                .findFirst().orElse(null);
    }

    /**
     * No null guard: a null position returns the installations that have no storage position.
     */
    public List<ResourceInstallation> getResourceInstallations(ResourceStoragePosition position) {
        return installations.values().stream()
                .filter(i -> i.getResourceStoragePosition() == position)
                .collect(Collectors.toList());
    }

    public void save(ResourceOperation resourceOperation) {
        resourceOperation.setId(DefaultService.idFor(resourceOperation.getId()));
        operations.put(resourceOperation.getId(), resourceOperation);
    }

    /**
     * A null installation likewise returns operations that are linked to no installation.
     */
    public List<ResourceOperation> getResourceOperations(ResourceInstallation resourceInstallation) {
        return operations.values().stream()
                .filter(o -> o.getResourceInstallation() == resourceInstallation)
                .collect(Collectors.toList());
    }

    public void save(Expiration expiration) {
        expiration.setId(DefaultService.idFor(expiration.getId()));
        expirations.put(expiration.getId(), expiration);
    }

    public void save(ResourceStoragePosition position) {
        position.setId(DefaultService.idFor(position.getId()));
        storagePositions.put(position.getId(), position);
    }

    public List<ResourceStoragePosition> getResourceStoragePositions(DivGroup divGroup) {
        // Unlike the other list queries, null yields a fresh empty mutable list instead of
        // matching entries that have no group.
        if (divGroup == null) {
            return new ArrayList<>();
        }
        return storagePositions.values().stream()
                .filter(p -> p.getDivGroup() == divGroup)
                .collect(Collectors.toList());
    }

    public void save(Purity purity) {
        purity.setId(DefaultService.idFor(purity.getId()));
        purities.put(purity.getId(), purity);
    }

    /**
     * Objects.equals lets a null name match purities whose name is null; several purities may
     * share a name, hence the list.
     */
    public List<Purity> getPurityByName(String name) {
        return purities.values().stream()
                .filter(p -> Objects.equals(p.getName(), name))
                .collect(Collectors.toList());
    }
}
