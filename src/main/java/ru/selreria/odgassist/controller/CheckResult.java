package ru.selreria.odgassist.controller;

import java.util.Map;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.specifications.Specification;

/**
 * Result of checking a process against its specifications: one SpecificationResult per
 * specification, in the map given to the constructor.
 */
public class CheckResult {
    private final ProcessInstance processInstance;
    private final Map<Specification, SpecificationResult> perSpecificationResult;

    public CheckResult(ProcessInstance processInstance, Map<Specification, SpecificationResult> perSpecificationResult) {
        this.processInstance = processInstance;
        this.perSpecificationResult = perSpecificationResult;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public Map<Specification, SpecificationResult> getPerSpecificationResult() {
        return perSpecificationResult;
    }
}
