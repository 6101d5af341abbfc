package ru.selreria.odgassist.controller;

import java.util.Map;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.specifications.Specification;

/**
 * Result of checking a process against its specifications: one SpecificationResult per
 * specification, in the map given to the constructor.
 */
public class CheckResult {
    private final Map<Specification, SpecificationResult> perSpecificationResult;

    public CheckResult(ProcessInstance processInstance, Map<Specification, SpecificationResult> perSpecificationResult) {
        this.perSpecificationResult = perSpecificationResult;
    }

    public Map<Specification, SpecificationResult> getPerSpecificationResult() {
        return perSpecificationResult;
    }
}
