/*
 * Holds divisions, their resource properties, specifications and specification versions in four
 * id-keyed maps. The save overloads fill these maps, each setting the record's id from
 * DefaultService.idFor before storing it. The finders scan one map's values and match links by
 * object reference, so a query only finds records that hold the very instance passed in. The
 * specification lookup joins two maps: it first finds the specifications of a template, then the
 * versions pointing at each of them.
 */
package ru.selreria.odgassist.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;

/**
 * Divisions (blocks of process templates), their resource properties and the specifications
 * that refer to them, kept in memory.
 */
public class DivisionManagementService {
    /**
     * Skip-list maps iterate in ascending id order, so every list returned here is ordered by id.
     */
    private final Map<Long, Division> divisions = new ConcurrentSkipListMap<>();
    private final Map<Long, DivisionResourceProperties> resourceProperties = new ConcurrentSkipListMap<>();
    private final Map<Long, Specification> specifications = new ConcurrentSkipListMap<>();
    private final Map<Long, SpecificationVersion> specificationVersions = new ConcurrentSkipListMap<>();

    public void save(Division division) {
        division.setId(DefaultService.idFor(division.getId()));
        divisions.put(division.getId(), division);
    }

    public Division getDivisionById(Long id) {
        return id == null ? null : divisions.get(id);
    }

    /**
     * Divisions whose tags contain the given tag.
     */
    public List<Division> findDivisionsByTags(String tag) {
        // Matching uses contains on each division's tag collection; when no division has the tag
        // the result is an empty list.
        return divisions.values().stream()
                .filter(d -> d.getTags().contains(tag))
                .collect(Collectors.toList());
    }

    public void save(DivisionResourceProperties divisionResourceProperties) {
        divisionResourceProperties.setId(DefaultService.idFor(divisionResourceProperties.getId()));
        resourceProperties.put(divisionResourceProperties.getId(), divisionResourceProperties);
    }

    /**
     * Compares by reference (==), not equals, so an equal but distinct Division object finds
     * nothing.
     */
    public List<DivisionResourceProperties> getResourceProperties(Division division) {
        return resourceProperties.values().stream()
                .filter(p -> p.getDivision() == division)
                .collect(Collectors.toList());
    }

    public void save(Specification specification) {
        specification.setId(DefaultService.idFor(specification.getId()));
        specifications.put(specification.getId(), specification);
    }

    public void save(SpecificationVersion specificationVersion) {
        specificationVersion.setId(DefaultService.idFor(specificationVersion.getId()));
        specificationVersions.put(specificationVersion.getId(), specificationVersion);
    }

    /**
     * The newest version (highest version number) of each specification of the template.
     */
    public List<SpecificationVersion> findLastSpecificationVersionsByProcessTemplate(ProcessTemplate processTemplate) {
        List<SpecificationVersion> result = new ArrayList<>();
        // Specifications are visited in ascending id order and the template is matched by
        // reference. For each specification, max keeps the first of several equal highest
        // versions: versions 1, 3 and 3 stored under ids 10, 11 and 12 give the one with id 11. A
        // specification with no stored version adds nothing to the result.
        specifications.values().stream()
                .filter(s -> s.getProcessTemplate() == processTemplate)
                .forEach(s -> specificationVersions.values().stream()
                        .filter(v -> v.getSpecification() == s)
                        .max(Comparator.comparingInt(SpecificationVersion::getVersion))
                        .ifPresent(result::add));
        return result;
    }
}
