/*
 * Single-constant enum held by Document.serialNumberType, which may be null.
 */
package ru.od.print_control.entity;

public enum SerialNumberType {
    CAN_CREATE_NEW
}
