/*
 * Links two division tasks by a trigger: one task whose activation fires it and another that the
 * trigger changes, plus a trigger type. The two links are independent references, so nothing here
 * stops them from being the same task or null.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

public class DivisionTaskTrigger implements Serializable {

    private Long id;
    private DivisionTask triggerActivateDivisionTask;
    private DivisionTask changingDivisionTaskByTrigger;
    /**
     * CAPA_ELEMENTS_ACTIVATE is the only value the enum offers.
     */
    private DivisionTaskTriggerType divisionTaskTriggerType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getTriggerActivateDivisionTask() {
        return triggerActivateDivisionTask;
    }

    public void setTriggerActivateDivisionTask(DivisionTask triggerActivateDivisionTask) {
        this.triggerActivateDivisionTask = triggerActivateDivisionTask;
    }

    public DivisionTask getChangingDivisionTaskByTrigger() {
        return changingDivisionTaskByTrigger;
    }

    public void setChangingDivisionTaskByTrigger(DivisionTask changingDivisionTaskByTrigger) {
        this.changingDivisionTaskByTrigger = changingDivisionTaskByTrigger;
    }

    public DivisionTaskTriggerType getDivisionTaskTriggerType() {
        return divisionTaskTriggerType;
    }

    public void setDivisionTaskTriggerType(DivisionTaskTriggerType divisionTaskTriggerType) {
        this.divisionTaskTriggerType = divisionTaskTriggerType;
    }
}
