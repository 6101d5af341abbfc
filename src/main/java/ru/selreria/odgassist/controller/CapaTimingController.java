package ru.selreria.odgassist.controller;

import java.util.Date;
import java.util.List;

import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Orders the Capa of a plan in time: a Capa starts (getDate) no earlier than the latest end
 * (getDateOfEnding) of the Capa in its getShouldBeFinishedBefore().
 */
public class CapaTimingController {
    private final List<Capa> capas;

    public CapaTimingController(List<Capa> capas) {
        this.capas = capas;
    }

    /**
     * Moves each Capa that starts too early to the latest end of its predecessors, keeping its
     * duration, and repeats until nothing moves. The Capa objects are changed in place.
     */
    public void calculateTimings() {
        boolean moved = true;
        while (moved) {
            moved = false;
            for (Capa capa : capas) {
                if (moveAfterPredecessors(capa)) {
                    moved = true;
                }
            }
        }
    }

    private boolean moveAfterPredecessors(Capa capa) {
        Date start = capa.getDate();
        if (start == null) {
            return false;
        }
        Date latestEnd = null;
        for (Capa before : capa.getShouldBeFinishedBefore()) {
            Date end = before.getDateOfEnding();
            if (end != null && (latestEnd == null || end.after(latestEnd))) {
                latestEnd = end;
            }
        }
        if (latestEnd == null || !start.before(latestEnd)) {
            return false;
        }
        Date ending = capa.getDateOfEnding();
        capa.setDate(latestEnd);
        if (ending != null) {
            capa.setDateOfEnding(new Date(latestEnd.getTime() + (ending.getTime() - start.getTime())));
        }
        return true;
    }
}
