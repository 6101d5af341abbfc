/*
 * Copies fields of the resource installation tied to the current process instance into task
 * results. For each field, the execution variable of the same name holds a point tag when it is
 * present. setTagResult finds the points that carry that tag and the process tasks, plus the
 * installation's mirrored tasks, whose divisions own those points. It then creates or updates one
 * result per matching point. The installation is looked up first and stored in a field, because
 * setTagResult reads it for mirrored tasks and for the result maker. Each tag is written and saved
 * on its own, so a failed tag is logged without stopping the rest.
 */
package ru.od.bpmn.task;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.od.bpmn.util.ExternalTasksUtil;
import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceParametersSetTask extends OdgExternalTask {
    /**
     * Set by odgExecutionRoutine before any setTagResult call, which reads it for the mirrored
     * tasks and for the maker of every result.
     */
    private ResourceInstallation resourceInstallation;
    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {

        // Looked up through processInstance, which this class reads but never assigns; with no
        // installation nothing is written at all.
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);

        if (resourceInstallation==null)
            return;

        // The local variable shadows the field, so this assignment is what makes the installation
        // visible to setTagResult.
        this.resourceInstallation = resourceInstallation;

        // Each check tests only that the variable exists, and its value is the tag passed to
        // setTagResult; these plain fields are passed on even when the installation's field is
        // null.
        if (delegateExecution.hasVariable("installationDate"))
            setTagResult(delegateExecution,"installationDate",resourceInstallation.getInstallationDate());
        if (delegateExecution.hasVariable("removalDate"))
            setTagResult(delegateExecution,"removalDate",resourceInstallation.getRemovalDate());
        if (delegateExecution.hasVariable("lastQualificationDate"))
            setTagResult(delegateExecution,"lastQualificationDate",resourceInstallation.getLastQualificationDate());
        if (delegateExecution.hasVariable("currentValue"))
            setTagResult(delegateExecution,"currentValue",resourceInstallation.getCurrentValue());
        if (delegateExecution.hasVariable("dimensions"))
            setTagResult(delegateExecution,"dimensions",resourceInstallation.getDimensions());

        if (delegateExecution.hasVariable("actualityDate"))
            setTagResult(delegateExecution,"actualityDate",resourceInstallation.getActualityDate());
        if (delegateExecution.hasVariable("developer"))
            setTagResult(delegateExecution,"developer",resourceInstallation.getDeveloper());
        if (delegateExecution.hasVariable("serialNumber"))
            setTagResult(delegateExecution,"serialNumber",resourceInstallation.getSerialNumber());
        if (delegateExecution.hasVariable("notes"))
            setTagResult(delegateExecution,"notes",resourceInstallation.getNotes());
        if (delegateExecution.hasVariable("activeMaterial"))
            setTagResult(delegateExecution,"activeMaterial",resourceInstallation.getActiveMaterial());
        if (delegateExecution.hasVariable("waterComponent"))
            setTagResult(delegateExecution,"waterComponent",resourceInstallation.getWaterComponent());
        if (delegateExecution.hasVariable("enabled"))
            setTagResult(delegateExecution,"enabled",resourceInstallation.getEnabled());
        if (delegateExecution.hasVariable("hardwareAddress"))
            setTagResult(delegateExecution,"hardwareAddress",resourceInstallation.getHardwareAddress());
        if (delegateExecution.hasVariable("hardwareConverterName"))
            setTagResult(delegateExecution,"hardwareConverterName",resourceInstallation.getHardwareConverterName());
        if (delegateExecution.hasVariable("resourceStoragePosition"))
            setTagResult(delegateExecution,"resourceStoragePosition",resourceInstallation.getResourceStoragePosition());
        if (delegateExecution.hasVariable("resourceType"))
            setTagResult(delegateExecution,"resourceType",resourceInstallation.getResourceType());
        // The creator is written only when the installation records a starting process and that
        // process has a creator; otherwise results for that tag are left untouched.
        if (delegateExecution.hasVariable("processCreator")){
            ProcessInstance startedCreationProcessInstance = resourceInstallation.getStartedCreationProcessInstance();
            if (startedCreationProcessInstance!=null){
                MasterUser processCreator = startedCreationProcessInstance.getProcessCreator();
                if (processCreator!=null){
                    setTagResult(delegateExecution,"processCreator",processCreator);
                }
            }
        }

        if (delegateExecution.hasVariable("purity")){
            if (resourceInstallation.getPurity()!=null){
                setTagResult(delegateExecution, "purity", resourceInstallation.getPurity());

            }
        }

        if (delegateExecution.hasVariable("nameOfResource")) {
            if (resourceInstallation.getNameOfResource() != null) {
                setTagResult(delegateExecution, "nameOfResource", resourceInstallation.getNameOfResource());
            }
        }
        // Storage type, storage condition and instructions come from the resource type, so each is
        // skipped when the type or that field is null.
        if (delegateExecution.hasVariable("resourceStorageType")){
            if (resourceInstallation.getResourceType() != null){
                if (resourceInstallation.getResourceType().getResourceStorageType() != null) {
                    setTagResult(delegateExecution, "resourceStorageType", resourceInstallation.getResourceType().getResourceStorageType());
                }
            }
        }
        if (delegateExecution.hasVariable("storageCondition") && resourceInstallation.getResourceType() != null){
            if (resourceInstallation.getResourceType().getStorageCondition() != null)
                setTagResult(delegateExecution, "storageCondition", resourceInstallation.getResourceType().getStorageCondition());
        }
        if (delegateExecution.hasVariable("instructionsText") && resourceInstallation.getResourceType() != null){
            if (resourceInstallation.getResourceType().getInstructionsText() != null){
                // The text goes through the helper's gg with the argument 256; if that throws, the
                // raw instructions text is written instead and the error is logged.
                StringHelper helper = new StringHelper(resourceInstallation.getResourceType().getInstructionsText(),256);
                String value = "";
                try {
                    value = helper.gg();
                } catch (Exception ex) {
                    value = resourceInstallation.getResourceType().getInstructionsText();
                    logger.error("ошибка обновления значения поля receipt",ex);
                }
                setTagResult(delegateExecution, "instructionsText", value);
            }
        }

        // The id is passed as its string form, so setTagResult stores it through the String branch
        // rather than the Number branch.
        if (delegateExecution.hasVariable("installation_id")){
            if (resourceInstallation.getId() != null)
                setTagResult(delegateExecution, "installation_id", resourceInstallation.getId().toString());
        }

        if (delegateExecution.hasVariable("internalIdentifier")){
            // The internal identifier is guarded by the id check rather than its own value, so a
            // null internal identifier is still passed on when the id exists.
            if (resourceInstallation.getId() != null){
                setTagResult(delegateExecution, "internalIdentifier", resourceInstallation.getInternalIdentifier());
            }
        }
    }

    /* записывает значение в результаты точек с тегом из переменной parName во всех заданиях процесса
    и в зеркальных заданиях установки ресурса */
    private void setTagResult(DelegateExecution delegateExecution, String parName, Object value){
        try {
            // The variable's value, as text, is the tag to search for.
            List<Point> pointByTag = DefaultService.getPointManagementService().findPointByTag(delegateExecution.getVariable(parName).toString());
            List<Division> divisionsHasPoint = pointByTag.stream().map(p->p.getDivision()).collect(Collectors.toList());

            // Only divisions of this process's template that own a tagged point are kept, and then
            // only the process's tasks for those divisions; a tag with no points yields an empty
            // list.
            List<Division> divisions = processInstance.getTemplate().getDivisions().stream().filter(a->divisionsHasPoint.contains(a)).collect(Collectors.toList());
            List<DivisionTask> tasks = processInstance.getTasks().stream().filter(divisionTask -> divisions.contains(divisionTask.getDivision())).collect(Collectors.toList());
            // Mirrored tasks of the installation are added without duplicates. A failure here is
            // logged, and the process's own tasks are still written.
            try {
                ExternalTasksUtil externalTasksUtil = new ExternalTasksUtil();
                List<DivisionTask> mirroredTasks = externalTasksUtil.getMirroredTasks(resourceInstallation);
                for (DivisionTask mirroredTask : mirroredTasks) {
                    if (!tasks.contains(mirroredTask)) {
                        tasks.add(mirroredTask);
                    }
                }
            }catch (Exception exception){
                logger.error("Error during loading mirrored tasks of the resource installation", exception);
            }

            for (DivisionTask task : tasks) {
                for (Point point : task.getDivision().getPoints()) {
                    // Membership is by equals, so a division point is written only if it is one of
                    // the points found for the tag.
                    if (pointByTag.contains(point)) {

                        // An existing result for this point is reused, so repeated runs update one
                        // result per task and point instead of adding new ones.
                        DesktopSweepPointV2 persistedPoint = task.getTaskResults().stream()
                                .filter(pot -> pot.getParentPoint().equals(point))
                                .findFirst().orElse(null);

                        DesktopSweepPointV2 desktopSweepPointV2 = new DesktopSweepPointV2();
                        if (persistedPoint!=null){
                            desktopSweepPointV2=persistedPoint;
                        }

                        desktopSweepPointV2.setParentPoint(point);
                        desktopSweepPointV2.setMaker(resourceInstallation.getFieldUser());
                        // Number is tested first, so any numeric value stores both a double and
                        // text formatted to the point's precision with Locale.US; for 3.14159 and
                        // precision 2 the text is "3.14".
                        if (value instanceof Number) {
                            desktopSweepPointV2.setDoubleValue(((Number) value).doubleValue());
                            desktopSweepPointV2.setSelectedFreeParameter(String.format(Locale.US,"%."+point.getPrecision()+"f",value));

                        }
                        else if (value instanceof Boolean)
                            desktopSweepPointV2.setFlagValue((Boolean)value);
                        else if (value instanceof String)
                            desktopSweepPointV2.setSelectedFreeParameter((String)value);
                        else if (value instanceof Date)
                            desktopSweepPointV2.setDateValue((Date)value);
                        else if (value instanceof Object) {
                            desktopSweepPointV2.setSelectedFreeParameter(value != null ? value.toString() : "н/о");
                        }

                        // Saved whether or not a value branch matched; a null value fails every
                        // instanceof test, so only the parent point and maker change.
                        DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);

                        // Only a newly created result is added to the task and to the process's
                        // points, which keeps both lists free of repeats across runs.
                        if (persistedPoint==null){
                            task.getTaskResults().add(desktopSweepPointV2);
                            processInstance.getPoints().add(desktopSweepPointV2);
                        }
                        // The task is saved after each matched point, while the process instance
                        // is updated once after all tasks.
                        DefaultService.getProcessManagementService().saveDivisionTask(task);

                    }
                }
            }

            DefaultService.getProcessManagementService().update(processInstance);
        } catch (Exception exception) {
            // Any failure in lookup or saving ends the work for this tag only; the caller goes on
            // to the next variable.
            String errorMessage = String.format("Ошибка установки значения поля в DelegateExecution %s для параметра %s со значением %s", delegateExecution, parName, String.valueOf(value));
            logger.error(errorMessage, exception);
        }
    }

}
