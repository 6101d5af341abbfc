package ru.selreria.odgassist.controller;

/**
 * Check of one point: whether the process's result for it is accepted.
 */
public class PointResult {
    private final Boolean accepted;

    public PointResult(boolean accepted) {
        this.accepted = accepted;
    }

    public Boolean getAccepted() {
        return accepted;
    }
}
