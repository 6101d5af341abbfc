/*
 * Runs the EnableAllCAPA activation without changing the plan's state or approval date.
 */
package ru.od.bpmn.task;

public class EnableAllCapaWithoutPlanChange extends EnableAllCAPA {

  public EnableAllCapaWithoutPlanChange() {
    super(false);
  }
}
