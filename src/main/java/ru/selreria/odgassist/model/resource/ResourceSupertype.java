/*
 * Broad resource categories; EQUIPMENT is the only constant defined.
 */
package ru.selreria.odgassist.model.resource;

public enum ResourceSupertype {
    EQUIPMENT
}
