/*
 * Fault types a parameter option can lead to; ALARM is the only one.
 */
package ru.selreria.odgassist.model;

public enum FaultTypeEnum {
    ALARM
}
