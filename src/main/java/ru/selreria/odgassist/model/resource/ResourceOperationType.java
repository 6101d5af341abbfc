/*
 * Kinds of resource operation; DOUBLE_CHECK is the only constant.
 */
package ru.selreria.odgassist.model.resource;

public enum ResourceOperationType {
    DOUBLE_CHECK
}
