package ru.selreria.odgassist.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.selreria.odgassist.model.Division;

/**
 * Check of one specification version: one DivisionResult per referenced division.
 */
public class SpecificationResult {
    private final Map<Division, DivisionResult> perDivisionResult = new LinkedHashMap<>();

    public Map<Division, DivisionResult> getPerDivisionResult() {
        return perDivisionResult;
    }
}
