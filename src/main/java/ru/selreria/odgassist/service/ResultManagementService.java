package ru.selreria.odgassist.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * Results (answers to points) and mixture selections, kept in memory.
 */
public class ResultManagementService {
    private static final Logger logger = LoggerFactory.getLogger(ResultManagementService.class);

    private final Map<Long, DesktopSweepPointV2> results = new ConcurrentSkipListMap<>();
    private final Map<Long, DesktopSweepMixture> mixtures = new ConcurrentSkipListMap<>();

    /**
     * Stores a new or changed result; a new one gets its id.
     */
    public void saveResult(DesktopSweepPointV2 result) {
        result.setId(DefaultService.idFor(result.getId()));
        results.put(result.getId(), result);
    }

    public void updateResult(DesktopSweepPointV2 result) {
        saveResult(result);
    }

    /**
     * Stores a new result answering the point, made by the user's field user unless a maker
     * is set already.
     */
    public void addNewResult(DesktopSweepPointV2 result, Point point, MasterUser masterUser) throws IOException {
        result.setParentPoint(point);
        if (result.getMaker() == null && masterUser != null) {
            result.setMaker(masterUser.getAccessedUser());
        }
        saveResult(result);
        logger.debug("New result {} for point {} by {}", result.getId(), point, masterUser);
    }

    public void save(DivisionTask divisionTask) {
        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
    }

    public void save(DesktopSweepMixture mixture) {
        mixture.setId(DefaultService.idFor(mixture.getId()));
        mixtures.put(mixture.getId(), mixture);
    }

    /**
     * The mixture selection stored for the result (by its mixture data id), or null.
     */
    public DesktopSweepMixture findByDesktopSweepPoint(DesktopSweepPointV2 result) {
        if (result == null || result.getMixtureDataId() == null) {
            return null;
        }
        return mixtures.get(result.getMixtureDataId());
    }

    /**
     * Division tasks of the division in any process.
     */
    public List<DivisionTask> findDivisionTaskByDivision(Division division) {
        return DefaultService.getProcessManagementService().findDivisionTaskByDivision(division);
    }
}
