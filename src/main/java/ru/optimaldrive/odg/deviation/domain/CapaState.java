/*
 * Five Capa states; Capa.capaState holds one of them or null.
 */
package ru.optimaldrive.odg.deviation.domain;

public enum CapaState {
    OPEN,
    APPROVED,
    REQUEST_NULL,
    NULLED,
    CLOSED
}
