/*
 * Sets four paired flags that the BPMN flow reads: whether every division task named by the
 * specifications is complete, and whether every checked point is accepted. Both start optimistic.
 * The first pass walks the specification versions to use and their division references against the
 * inherited process instance's tasks. The second pass walks per-specification, per-division and
 * per-point results. A negative finding in either pass flips its pair, and nothing flips it back.
 */
package ru.od.bpmn.task;

import java.util.HashMap;
import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.controller.CheckResult;
import ru.selreria.odgassist.controller.DivisionResult;
import ru.selreria.odgassist.controller.PointResult;
import ru.selreria.odgassist.controller.SpecificationChecker;
import ru.selreria.odgassist.controller.SpecificationResult;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;

public class WaitSpecificationComplete extends OdgExternalTask {


    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        // Defaults assume success, so a single incomplete task or unaccepted point is enough to
        // switch a pair.
        delegateExecution.setVariable("specifications_non_accepted", false);
        delegateExecution.setVariable("specifications_accepted", true);
        delegateExecution.setVariable("specifications_non_complete", false);
        delegateExecution.setVariable("specifications_complete", true);

        // This checker is used only to list the specification versions. Its CheckResult wraps a
        // fresh empty map.
        SpecificationChecker specificationChecker = new SpecificationChecker(processInstance, DefaultService.getDivisionManagementService(), new CheckResult(processInstance, new HashMap<>()));
        List<SpecificationVersion> spec = specificationChecker.listSpecificationVersionsToUse();
        for (SpecificationVersion specificationVersion : spec) {
            for (DivisionReferences divisionReferences : specificationVersion.getDivisionReferences()){
                DivisionTask matchingDivisionTask = processInstance.getTasks().stream().filter(divisionTask -> divisionTask.getDivision().equals(divisionReferences.getDivision())).findFirst().orElse(null);
                // A referenced division with no matching task is skipped, not counted as
                // incomplete.
                if(matchingDivisionTask==null){
                    continue;
                }
                boolean complete = matchingDivisionTask.isComplete();
                if(!complete){
                    delegateExecution.setVariable("specifications_non_complete", true);
                    delegateExecution.setVariable("specifications_complete", false);
                }
            }
        }

        HashMap<Specification, SpecificationResult> perSpecificationResult = new HashMap<>();
        // The results are read through the checker's CheckResult, which wraps
        // perSpecificationResult. If that map holds no entries, the acceptance flags keep their
        // defaults.
        specificationChecker = new SpecificationChecker(processInstance, DefaultService.getDivisionManagementService(), new CheckResult(processInstance, perSpecificationResult));
        for (SpecificationResult specificationResult : specificationChecker.getCheckResult().getPerSpecificationResult().values()){
            for (DivisionResult divisionResult : specificationResult.getPerDivisionResult().values()){
                for (PointResult pointResult : divisionResult.getPerPointResult().values()){
                    boolean accepted = pointResult.getAccepted();
                    if(!accepted){
                        delegateExecution.setVariable("specifications_non_accepted", true);
                        delegateExecution.setVariable("specifications_accepted", false);
                    }
                }
            }
        }
    }
}
