/*
 * Makes the maker of a division's point the creator and only owner of the process instance. The
 * division id is read from the "source_user_block_division_id" variable, while processInstance and
 * logger are inherited from OdgExternalTask. Any exception is logged and swallowed.
 */
package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.MasterUserManagementService;

public class ChangeOwnerToBlock extends OdgExternalTask {

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        try {
            Division division = DefaultService.getDivisionManagementService().getDivisionById
                    (Long.parseLong((String) delegateExecution.getVariable("source_user_block_division_id")));

            // Takes the first point whose parent point belongs to the division. If there is none,
            // the instance is left unchanged and not saved.
            DesktopSweepPointV2 desktopSweepPointV2 = processInstance.getPoints().stream()
                    .filter(desktopSweep -> desktopSweep.getParentPoint().getDivision().equals(division))
                    .findFirst()
                    .orElse(null);

            if (desktopSweepPointV2 != null) {
                MasterUserManagementService masterUserManagementService = DefaultService.getMasterUserManagementService();
                MasterUser masterUser = masterUserManagementService.getMasterUser(desktopSweepPointV2.getMaker());
                if (masterUser != null) {
                    processInstance.setProcessCreator(masterUser);
                    // Every other owner is dropped and the master user is added only if absent, so
                    // ownership ends with this user alone.
                    processInstance.getOwners().removeIf(user -> !user.equals(masterUser));
                    if (!processInstance.getOwners().contains(masterUser)) {
                        processInstance.getOwners().add(masterUser);
                    }

                    // The instance is saved only on this path, after the creator and owners are
                    // both set.
                    DefaultService.getProcessManagementService().update(processInstance);
                } else {
                    logger.debug("masteruser null for desktopSweepPointV2 - {}", desktopSweepPointV2);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception during change owner",ex);
        }
    }
}
