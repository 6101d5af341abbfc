/*
 * Base class that turns the comma-separated group_ids and mailing_list variables into DivGroup
 * objects and addresses, then hands both lists to the abstract hook that subclasses implement.
 */
package ru.od.bpmn.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.service.DefaultService;

public abstract class EmailResourceStatus extends OdgExternalTask {

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        String groups = "" + delegateExecution.getVariable("group_ids");
        String mails = "" + delegateExecution.getVariable("mailing_list");
        List<String> emails = Arrays.stream(mails.split(","))
                .collect(Collectors.toList());
        List<DivGroup> divGroups = Arrays.stream(groups.split(","))
                .map(a -> DefaultService.getDivisionGroupManagementService().getDivGroupById(Long.valueOf(a.trim())))
                .collect(Collectors.toList());
        processInformationAboutGroupsToEmails(divGroups, emails, delegateExecution);
    }

    /**
     * Package-private, so implementations must live in this package.
     */
    abstract void processInformationAboutGroupsToEmails(List<DivGroup> divGroups, List<String> emails, DelegateExecution delegateExecution);

}
