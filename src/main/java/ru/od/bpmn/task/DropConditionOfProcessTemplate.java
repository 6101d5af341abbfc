/*
 * Stops each running child of the current process and reloads the templates of its children
 * through BpmnOdgProcessEngine. The process comes from the odg_process_instance_id variable; its
 * children are scanned once, collecting each distinct template and stopping those in state RUN.
 * Reloading starts only after all children are handled, once per distinct template.
 */
package ru.od.bpmn.task;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

public class DropConditionOfProcessTemplate implements JavaDelegate {

    private final static Logger logger = LoggerFactory.getLogger(DropConditionOfProcessTemplate.class);

    @Override
    public void execute(DelegateExecution delegateExecution) throws Exception {
        try {
            ProcessInstance processInstance = DefaultService.getProcessManagementService()
                    .getById(Integer.parseInt((String) delegateExecution.getVariable("odg_process_instance_id")));
            List<ProcessInstance> processInstances = processInstance.getChildInstances();
            List<ProcessTemplate> processTemplates = new ArrayList<>();
            for (ProcessInstance pc : processInstances) {
                ProcessTemplate processTemplate = pc.getTemplate();
                // The contains check, which relies on the template's equals, keeps a template
                // shared by several children from being reloaded twice.
                if (!processTemplates.contains(processTemplate)) {
                    processTemplates.add(processTemplate);
                }
                if (pc.getState() == ProcessState.RUN) {
                    DefaultService.getProcessManagementService().stopProcessInstance(pc);
                }
            }
            for (ProcessTemplate processTemplate : processTemplates) {
                BpmnOdgProcessEngine.getInstance().reloadProcessTemplate(processTemplate.getId());
            }
        } catch (Exception ex) {
            logger.error("Exception in DropConditionOfProcessTemplate", ex);
            // The exception is logged and then rethrown, so the engine still sees the failure.
            throw ex;
        }
    }
}
