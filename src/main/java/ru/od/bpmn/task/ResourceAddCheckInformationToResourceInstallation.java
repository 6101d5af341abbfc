/*
 * When the process instance is a child of a resource installation, records a DOUBLE_CHECK
 * operation on that installation and credits it to the maker of the instance's newest point.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceAddCheckInformationToResourceInstallation extends OdgExternalTask {
    @Override
    public void odgExecutionRoutine(DelegateExecution execution) {
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);
        // Without an installation nothing is saved.
        if (resourceInstallation != null) {

            ResourceOperation resourceOperation = new ResourceOperation();
            resourceOperation.setResourceInstallation(resourceInstallation);
            resourceOperation.setResourceOperationType(ResourceOperationType.DOUBLE_CHECK);
            // The point with the largest id is taken as the newest; with no points the operation
            // is saved with no field user.
            DesktopSweepPointV2 lastPoint =
                    processInstance.getPoints().stream().sorted((x, y) -> (int) (y.getId() - x.getId()))
                            .findFirst().orElse(null);

            if (lastPoint != null) {
                resourceOperation.setFieldUser(lastPoint.getMaker());
            }
            DefaultService.getResourceManagementService().save(resourceOperation);
        }
    }
}
