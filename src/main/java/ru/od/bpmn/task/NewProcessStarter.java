/*
 * Starts a new process from a template chosen either by an explicit id or by a template name held
 * in another variable, and links it to the current instance. After starting it with a copy of all
 * execution variables, it sets the batch text and source instance. It then optionally copies the
 * surrogate CAPA plan, registers the new instance as a child, and copies one division's task
 * results with their mixture data. Last, it waits ten seconds and writes the new instance's id
 * into the variable named by uid_complete_parameter. Exceptions leave execute unchanged.
 */
package ru.od.bpmn.task;

import java.util.HashMap;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class NewProcessStarter implements JavaDelegate {
    private final static Logger logger = LoggerFactory.getLogger(NewProcessStarter.class);

    /**
     * Held on the delegate object and assigned on every run before it is read.
     */
    private Long processToStartId;

    @Override
    public void execute(DelegateExecution execution) throws Exception {

        // The variable must be a String holding an integer; any other type fails the cast.
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(Integer.parseInt((String) execution.getVariable("odg_process_instance_id")));

        logger.debug("Current process instance {} ", processInstance);

        // These are the names of process variables, not their values.
        String processToStartIdText = "process_id";
        String parameterToFindIdText = "parameter_of_process_name_text";
        String copySurrogateFlag = "copySurrogate";
        String uniqueIdForCompleterParameter = "uid_complete_parameter";
        String asSubProcess = "start_as_sub_process";
        String copyElementToSubProcess = "id_to_copy_to_sub";

        boolean startAsSubprocess = false;

        // Holds the name of the variable that receives the new instance id at the end.
        String settedVariableName = (String) execution.getVariable(uniqueIdForCompleterParameter);

        if (execution.hasVariable(processToStartIdText)) {
            processToStartId = Long.valueOf(execution.getVariable(processToStartIdText).toString());
        } else {
            // Two-step lookup: for example, if parameter_of_process_name_text is "tpl" and tpl
            // holds "Inspection", templates named "Inspection" are fetched and the one with the
            // largest id is used.
            if (execution.hasVariable(parameterToFindIdText)) {
                String parameterName = (String) execution.getVariable(parameterToFindIdText);
                String parameterValue = execution.getVariable(parameterName).toString();

                ProcessTemplate newestTemplate = DefaultService.getProcessManagementService().getProcessTemplatesByName(parameterValue).stream()
                        .sorted((x, y) -> (int) (y.getId() - x.getId()))
                        .findFirst().orElse(null);
                // With no template of that name, newestTemplate is null and this line throws
                // NullPointerException.
                processToStartId = newestTemplate.getId();
            } else {
                // Returns without starting a process or setting the output variable.
                logger.error("Either id or point with template name should be defined for process id {}", processInstance.getId());
                return;
            }
        }

        // Matches only the String "true"; a Boolean true variable compares unequal to the String
        // and leaves startAsSubprocess false.
        if (execution.hasVariable(asSubProcess) && execution.getVariable(asSubProcess).equals("true")) {
            startAsSubprocess = true;
        }

        logger.debug("Process to start {} ", processToStartId);

        // The copySurrogate variable must be present, because toString on a missing value throws.
        // Boolean.valueOf returns true only for "true" in any case, and false for any other text.
        Boolean copySurrogate = Boolean.valueOf(execution.getVariable(copySurrogateFlag).toString());
        logger.debug("Copy surrogate {} ", copySurrogate);


        ProcessTemplate processTemplateById = DefaultService.getProcessManagementService().getProcessTemplateById(processToStartId);
        MasterUser processCreator = processInstance.getProcessCreator();

        // The new process gets its own map copied from the current variables.
        ProcessInstance startedProcessInstance = DefaultService.getProcessManagementService().startNewProcess(processTemplateById, processCreator, new HashMap<>(execution.getVariables()));
        String batch = "-";
        if (processInstance.getBatchNumber() != null) {
            batch = processInstance.getBatchNumber();
        }
        // For example, with no batch number and a template that prints as "T", the text becomes
        // "Из - T".
        startedProcessInstance.setBatchNumber("Из " + batch + " " + processInstance.getTemplate().toString());
        startedProcessInstance.setSourceProcessInstance(processInstance);

        logger.debug("Started process instance {} ", startedProcessInstance);

        if (copySurrogate) {
            SurrogateCapaPlanAdapter surrogate = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
            logger.debug("Surrogated capa plan obtained {} ", surrogate);
            if (surrogate != null) {
                // The copy is pointed at the new instance and saved as its own record, separate
                // from the source plan.
                SurrogateCapaPlanAdapter copiedSurrogate = new SurrogateCapaPlanAdapter(surrogate);
                logger.debug("Copied surrogate {} ", copiedSurrogate);
                copiedSurrogate.setTargetProcessInstance(startedProcessInstance);
                DefaultService.getProcessManagementService().save(copiedSurrogate);
                logger.debug("Saved surrogate {} ", copiedSurrogate);
            }
        }

        // Links both sides: the child gets the parent flag, and the parent lists it among its
        // child instances.
        if (startAsSubprocess) {
            startedProcessInstance.setHasParent(true);
            processInstance.getChildInstances().add(startedProcessInstance);
            DefaultService.getProcessManagementService().update(startedProcessInstance);
            DefaultService.getProcessManagementService().update(processInstance);
        }

        // Copies results from the current instance's task for the division with this id into the
        // new instance's task for the same division.
        if (execution.hasVariable(copyElementToSubProcess)) {
            Long divisionToCopyId = Long.parseLong(execution.getVariable(copyElementToSubProcess).toString());
            // If either instance has no task for that division, the loop or the final save throws
            // NullPointerException.
            DivisionTask taskToCopy =
                    processInstance.getTasks().stream().filter(x -> x.getDivision().getId().equals(divisionToCopyId)).findFirst().orElse(null);
            DivisionTask taskToPut =
                    startedProcessInstance.getTasks().stream().filter(x -> x.getDivision().getId().equals(divisionToCopyId)).findFirst().orElse(null);
            for (DesktopSweepPointV2 desktopSweepPointV2
                    : taskToCopy.getTaskResults()
            ) {
                DesktopSweepPointV2 newPoint = new DesktopSweepPointV2(desktopSweepPointV2);

                // Mixture results also get a saved copy of their mixture data, so the new point
                // refers to its own copy by id.
                if (desktopSweepPointV2.getParentPoint().getPointType() == PointType.MIXTURE_SELECTION
                        ||
                        desktopSweepPointV2.getParentPoint().getPointType() == PointType.MIXTURE_FOR_SPECIFICATION_SELECTION

                ) {
                    DesktopSweepMixture mixresult = DefaultService.getResultManagementService().findByDesktopSweepPoint(desktopSweepPointV2);
                    DesktopSweepMixture newMix = new DesktopSweepMixture(mixresult);
                    DefaultService.getResultManagementService().save(newMix);
                    newPoint.setMixtureDataId(newMix.getId());
                }

                DefaultService.getResultManagementService().updateResult(newPoint);

                taskToPut.getTaskResults().add(newPoint);
                startedProcessInstance.getPoints().add(newPoint);
            }
            // The instance is updated before the receiving task is saved.
            DefaultService.getProcessManagementService().update(startedProcessInstance);
            DefaultService.getProcessManagementService().saveDivisionTask(taskToPut);
        }


        // Blocks the engine thread for ten seconds before the output variable is written.
        Thread.sleep(10000);
        execution.setVariable(settedVariableName, startedProcessInstance.getId());
        logger.debug("Set process execution variable {} to {} ", settedVariableName, startedProcessInstance.getId());
    }
}
