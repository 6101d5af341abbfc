/*
 * Lists the kinds of division a template may hold.
 */
package ru.selreria.odgassist.model;

public enum DivisionType {
    ORDINARY,
    ORDINARY_MULTIBLOCK,
    RESOURCE_SELECTION_BLOCK,
    FIVE_WHY,
    DEVIATION,
    MIRROR
}
