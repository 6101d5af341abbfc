/*
 * Builds the process instance's batch number from the free text of the newest series-tagged
 * result. When the newest mixture-type result has a linked mixture selection, that selection's
 * text follows. The process instance is then saved.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.service.DefaultService;

public class SeriesNumberReset extends OdgExternalTask{

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {

        // Sorting by id in descending order makes findFirst return the matching result with the
        // largest id.
        DesktopSweepPointV2 seriesNumber = processInstance.getPoints().stream().sorted((a,b)-> (int) (b.getId()-a.getId()))
                .filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint().getTags().contains("series,"))
                .findFirst().orElse(null);
        DesktopSweepPointV2 mixturePoint = processInstance.getPoints().stream()
                .sorted((a,b)-> (int) (b.getId()-a.getId()))
                .filter(desktopSweepPointV2 -> {
                    PointType pointType = desktopSweepPointV2.getParentPoint().getPointType();
                    return pointType==PointType.MIXTURE_FOR_SPECIFICATION_SELECTION || pointType==PointType.MIXTURE_SELECTION;
                }).findFirst().orElse(null);

        StringBuilder seriesNumberBuilder= new StringBuilder();
        seriesNumberBuilder.append(seriesNumber.getSelectedFreeParameter());

        // For a series text A12 and a mixture whose toString gives M, the batch number becomes
        // "A12 M"; without a mixture it is just "A12".
        if (mixturePoint!=null){
            DesktopSweepMixture mixtureSelection = DefaultService.getResultManagementService().findByDesktopSweepPoint(mixturePoint);
            if (mixtureSelection!=null)
                seriesNumberBuilder.append(" ").append(mixtureSelection.toString());
        }

        processInstance.setBatchNumber(seriesNumberBuilder.toString());
        DefaultService.getProcessManagementService().update(processInstance);
    }

}
