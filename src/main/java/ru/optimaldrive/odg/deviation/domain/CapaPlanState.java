/*
 * Three plan stages, declared in this order; CapaPlan.capaPlanState holds one of them or null.
 */
package ru.optimaldrive.odg.deviation.domain;

public enum CapaPlanState {
    PREPARING,
    IN_PROGRESS,
    END
}
