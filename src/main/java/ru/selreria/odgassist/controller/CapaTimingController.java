package ru.selreria.odgassist.controller;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Orders the Capa of a plan in time: a Capa starts (getDate) no earlier than the latest end
 * (getDateOfEnding) of the Capa in its getShouldBeFinishedBefore().
 */
public class CapaTimingController {
    private static final Logger logger = LoggerFactory.getLogger(CapaTimingController.class);

    private final List<Capa> capas;

    public CapaTimingController(List<Capa> capas) {
        this.capas = capas;
    }

    /**
     * Moves each Capa that starts too early to the latest end of its predecessors, keeping its
     * duration, and repeats until nothing moves. The Capa objects are changed in place. A cycle
     * of predecessors would move Capa for ever, so the passes stop after one more than the number
     * of Capa.
     */
    public void calculateTimings() {
        int passes = 0;
        boolean moved = true;
        while (moved) {
            if (passes++ > capas.size()) {
                logger.warn("Capa timings still move after {} passes, predecessors form a cycle", passes - 1);
                return;
            }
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
