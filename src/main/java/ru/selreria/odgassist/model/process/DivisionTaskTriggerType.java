/*
 * Kinds of division task trigger; CAPA_ELEMENTS_ACTIVATE is the only one.
 */
package ru.selreria.odgassist.model.process;

public enum DivisionTaskTriggerType {
    CAPA_ELEMENTS_ACTIVATE
}
