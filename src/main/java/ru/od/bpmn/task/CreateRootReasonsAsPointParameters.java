/*
 * Collects root causes of the current process as string parameters on the result of a point tagged
 * root_causes. Clauses come from the FiveWhyElement tree of the process's FIVE_WHY task and from
 * the IsikawaDataElementJson tree stored for the process, both gathered into rootClauses by
 * recursive walks. The result is reused or created, gets one saved parameter per non-empty clause
 * and the system user as maker, and is linked to its division task and the process. Exceptions are
 * logged, not rethrown.
 */
package ru.od.bpmn.task;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.investigations.FiveWhyElement;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;

public class CreateRootReasonsAsPointParameters extends OdgExternalTask {
    /**
     * Filled by the two recursive walks and read when parameters are built; nothing in this class
     * clears it.
     */
    private List<String> rootClauses = new ArrayList<>();

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        try {
            IsikawaDataElementJson isi = DefaultService.getProcessManagementService().findByProcessInstance(processInstance);
            // Only the first task whose division is of type FIVE_WHY is used; without one, the
            // FiveWhyElement walk is skipped.
            DivisionTask task = processInstance.getTasks().stream()
                    .filter(d -> d.getDivision().getDivisionType() == DivisionType.FIVE_WHY)
                    .findFirst().orElse(null);
            if(task != null){
                List<FiveWhyElement> rootElements = DefaultService.getProcessManagementService().findRootFiveWhyElements(task);
                for(FiveWhyElement fiveWhyElement : rootElements) {
                    processRootElement(fiveWhyElement,0);
                }
            }
            if(isi != null) {
                // The top element itself is not walked; each of its children starts a path with an
                // empty prefix.
                for(IsikawaDataElementJson isikawaDataElementJson : isi.getChildren()) {
                    processIsikawa("",  isikawaDataElementJson , 0);
                }
            }
            Point rootCausesPoint = null; Division controlDivision = null;
            List<Division> divisions = new ArrayList<>(processInstance.getTemplate().getDivisions());
            // There is no break, so when several divisions have a matching point, the last one in
            // the template's order wins.
            for(Division division : divisions) {
                Point divisionPoint = division.getPoints().stream()
                        .filter(r-> r.getTags() != null)
                        .filter(r -> r.getTags().contains("root_causes,"))
                        .findFirst().orElse(null);
                if(divisionPoint != null){
                    controlDivision = division;
                    rootCausesPoint = divisionPoint;
                }
            }
            final Point cPoint = rootCausesPoint;
            if(rootCausesPoint != null) {
                final Division localDivision = controlDivision;
                DivisionTask divisionTask = processInstance.getTasks().stream()
                        .filter(a-> a.getDivision().equals(localDivision)).findFirst().orElse(null);
                // An existing result for that point is reused, so parameters are appended to it
                // instead of creating a second result.
                DesktopSweepPointV2 result = processInstance.getPoints().stream()
                        .filter(a -> a.getParentPoint().equals(cPoint))
                        .findFirst().orElse(null);

                if(result == null) {
                    result = new DesktopSweepPointV2();
                }
                result.setParentPoint(rootCausesPoint);
                for(String rootClause: rootClauses) {
                    if(rootClause==null || rootClause.isEmpty()) continue;
                    // A 300-character clause keeps characters 0 to 249; a 40-character one is kept
                    // whole.
                    String truncatedClause = rootClause.substring(0, Math.min(250, rootClause.length()));
                    ParameterStringParameters parameter = new ParameterStringParameters(truncatedClause);
                    DefaultService.getPointManagementService().save(parameter);
                    result.getSelectedParameters().add(parameter);
                }
                MasterUser systemMasterUser = DefaultService.getMasterUserManagementService().getMasterUser("system");
                FieldUser system = null;
                if(systemMasterUser != null) {
                    system = systemMasterUser.getAccessedUser();
                } else {
                    // Without a system user the result has no maker.
                    system = null;
                }
                result.setMaker(system);
                DefaultService.getResultManagementService().updateResult(result);
                divisionTask.getTaskResults().add(result);
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                processInstance.getPoints().add(result);
                DefaultService.getProcessManagementService().update(processInstance);
            }
        } catch (Exception e) {
            logger.error("Error during root reasons creation", e);
        }
    }

    /**
     * Walks depth first for at most six levels (level 0 to 5 on entry) and adds an element's
     * clause after those of its children, so deeper clauses come first. A clause joins, with no
     * separator, the string values of all results of the element's container task.
     */
    private void processRootElement(FiveWhyElement fiveWhyElement, int level) {
        if(level > 5) return;
        level++;
        String clause = fiveWhyElement.getContainer().getTaskResults().stream()
                .map(a -> a.getStringValueRepresentation()).collect(Collectors.joining());
        for(FiveWhyElement whyElement : fiveWhyElement.getChildrens()) {
            processRootElement(whyElement, level);
        }
        rootClauses.add(clause);
    }

    /**
     * Builds a path of element names, each prefixed by "; ", and adds it on reaching a leaf or the
     * sixth round; the leaf's own name is left out. For a top child A with one leaf child B, round
     * 1 makes s "; A" and round 2 adds "; A". A top child that is itself a leaf adds an empty
     * string, which the parameter loop skips.
     */
    private void processIsikawa(String s, IsikawaDataElementJson isikawaDataElementJson, int round) {
        round++;
        if( round > 5 || isikawaDataElementJson.getChildren().isEmpty()) {
            rootClauses.add(s);
            return;
        }
        s = s +"; " +isikawaDataElementJson.getName();

        for(IsikawaDataElementJson dataElementJson: isikawaDataElementJson.getChildren()) {
            processIsikawa(s, dataElementJson, round);
        }
    }
}
