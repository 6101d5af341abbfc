/*
 * Copies a numeric reading from task results into the current value of the resource installation
 * linked to the child process instance. For each mirrored division task from ExternalTasksUtil,
 * getTagResult finds the newest result whose parent point carries the tag named in the
 * "currentValue" variable. The value is then parsed according to the point type. Tasks are
 * processed in list order, so the last task with a usable result sets the value. The installation
 * is saved once after the loop, even when nothing changed.
 */
package ru.od.bpmn.task;

import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.od.bpmn.util.ExternalTasksUtil;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

public class ChangeResourceInstallationCurrentValueTask extends OdgExternalTask {
    /**
     * Holds the installation from the latest run that found one.
     */
    private ResourceInstallation resourceInstallation;

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {

        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().
                findByChildProcessInstance(processInstance);

        // With no linked installation the method returns without saving anything.
        if (resourceInstallation == null) {
            return;
        }
        this.resourceInstallation = resourceInstallation;
        ExternalTasksUtil externalTasksUtil = new ExternalTasksUtil();
        List<DivisionTask> mirroredTasks = externalTasksUtil.getMirroredTasks(resourceInstallation);

        for (DivisionTask task : mirroredTasks) {
            if (delegateExecution.hasVariable("currentValue")) {
                DesktopSweepPointV2 currentValue = getTagResult(delegateExecution, "currentValue",task);
                if (currentValue != null) {
                    PointType pointType = currentValue.getParentPoint().getPointType();
                    if (pointType == PointType.FLOAT) {
                        try {
                            String stringValueRepresentation = currentValue.getStringValueRepresentation();
                            // A decimal comma is accepted, so "12,5" becomes 12.5.
                            String replace = stringValueRepresentation.replace(",", ".");
                            Double val = Double.valueOf(replace);
                            resourceInstallation.setCurrentValue(val.doubleValue());
                        } catch (Exception exception) {
                            // Used when the string is null or not a number. For example, "abc"
                            // fails parsing and the stored double value is taken instead.
                            Double doubleValue = currentValue.getDoubleValue();
                            resourceInstallation.setCurrentValue(doubleValue);
                        }
                    } else if (pointType == PointType.TEXT) {
                        try {
                            // TEXT points take the selected free parameter, so "7.5" gives 7.5. A
                            // null or non-numeric value leaves the current value unchanged and
                            // only prints the stack trace.
                            resourceInstallation.setCurrentValue(Double.parseDouble(currentValue.getSelectedFreeParameter()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        DefaultService.getResourceManagementService().save(resourceInstallation);

    }


    /**
     * Returns null when none of this task's results belongs to a point carrying the tag.
     */
    private DesktopSweepPointV2 getTagResult(DelegateExecution delegateExecution, String tagname,DivisionTask task) {
        // The lookup uses the variable value's toString as the tag.
        List<Point> points = DefaultService.getPointManagementService().findPointByTag(delegateExecution.getVariable(tagname).toString());
        // newest result first
       DesktopSweepPointV2  desktopSweepPointV2 = task
               .getTaskResults().stream()
                .filter(a -> points.contains(a.getParentPoint()))
               .sorted((a,b)->(int)(b.getId()-a.getId()))
               .findFirst()
               .orElse(null);
       return  desktopSweepPointV2;
    }
}
