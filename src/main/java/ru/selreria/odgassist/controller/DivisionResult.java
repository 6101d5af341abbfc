package ru.selreria.odgassist.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.selreria.odgassist.model.Point;

/**
 * Check of one division of a specification: one PointResult per point that has a result.
 */
public class DivisionResult {
    private final Map<Point, PointResult> perPointResult = new LinkedHashMap<>();

    public Map<Point, PointResult> getPerPointResult() {
        return perPointResult;
    }
}
