/*
 * Keeps points and their string parameters in two id-keyed maps, storing each under the id
 * DefaultService.idFor returns on save. Points can be fetched by id (null for a null or unknown
 * id) or by tag.
 */
package ru.selreria.odgassist.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;

/**
 * Points (the questions of divisions) and their selectable parameters, kept in memory.
 */
public class PointManagementService {
    private final Map<Long, Point> points = new ConcurrentSkipListMap<>();
    private final Map<Long, ParameterStringParameters> parameters = new ConcurrentSkipListMap<>();

    public void save(Point point) {
        point.setId(DefaultService.idFor(point.getId()));
        points.put(point.getId(), point);
    }

    public Point getPointById(Long id) {
        return id == null ? null : points.get(id);
    }

    /**
     * Points whose tags contain the given tag.
     */
    public List<Point> findPointByTag(String tag) {
        // Uses contains on each point's tag collection; results come in ascending id order, and
        // the list is empty when no point has the tag.
        return points.values().stream()
                .filter(p -> p.getTags().contains(tag))
                .collect(Collectors.toList());
    }

    public void save(ParameterStringParameters parameter) {
        parameter.setId(DefaultService.idFor(parameter.getId()));
        parameters.put(parameter.getId(), parameter);
    }
}
