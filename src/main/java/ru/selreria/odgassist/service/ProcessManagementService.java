/*
 * Keeps processes and the records hanging on them in id-keyed maps, each record getting its id
 * from DefaultService.idFor when saved. Starting a process builds a RUN instance with one task per
 * template division and stores it through update, which also saves its unsaved tasks and results;
 * only then is the instance handed to the BPMN engine. Stopping stores the STOP state before
 * queuing the instance with the engine. Most finders scan a map and match links by object
 * reference; for a process's CAPA plan and surrogate adapter the highest-id match is returned.
 * Assignation history is an append-only list per task id holding snapshots of the task's users.
 */
package ru.selreria.odgassist.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.investigations.FiveWhyElement;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.DivisionTaskTrigger;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;

/**
 * Process instances, templates, division tasks and the records hanging on a process
 * (CAPA plans, resource installations of blocks, investigations, triggers), kept in memory.
 */
public class ProcessManagementService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessManagementService.class);

    /**
     * Each skip-list map keeps its values in ascending id order, which decides the order of
     * returned lists and which match the first-match and last-match finders pick.
     */
    private final Map<Long, ProcessInstance> processInstances = new ConcurrentSkipListMap<>();
    private final Map<Long, ProcessTemplate> processTemplates = new ConcurrentSkipListMap<>();
    private final Map<Long, DivisionTask> divisionTasks = new ConcurrentSkipListMap<>();
    private final Map<Long, CapaPlan> capaPlans = new ConcurrentSkipListMap<>();
    private final Map<Long, Capa> capas = new ConcurrentSkipListMap<>();
    private final Map<Long, SurrogateCapaPlanAdapter> surrogateCapaPlans = new ConcurrentSkipListMap<>();
    private final Map<Long, DivisionResourceInstallations> divisionResourceInstallations = new ConcurrentSkipListMap<>();
    private final Map<Long, IsikawaDataElementJson> isikawaElements = new ConcurrentSkipListMap<>();
    private final Map<Long, FiveWhyElement> fiveWhyElements = new ConcurrentSkipListMap<>();
    private final Map<Long, DivisionTaskTrigger> divisionTaskTriggers = new ConcurrentSkipListMap<>();
    /**
     * Assignation history per division task id, oldest first.
     */
    private final Map<Long, List<DivisionTaskAssignationHistory>> assignationHistory = new ConcurrentHashMap<>();
    /**
     * Specification versions stored for a process, per process id.
     */
    private final Map<Long, List<SpecificationVersion>> processSpecificationVersions = new ConcurrentHashMap<>();

    // ---- process instances ----

    public ProcessInstance getById(long id) {
        // The primitive id is boxed for the lookup; an unknown id gives null.
        return processInstances.get(id);
    }

    /**
     * Stores the instance (a new one gets its id) together with its new division tasks and results.
     */
    public void update(ProcessInstance processInstance) {
        processInstance.setId(DefaultService.idFor(processInstance.getId()));
        processInstances.put(processInstance.getId(), processInstance);
        for (DivisionTask divisionTask : processInstance.getTasks()) {
            // Only tasks without an id are saved here, so new results added to an already stored
            // task do not get ids through this loop.
            if (divisionTask.getId() == null) {
                saveDivisionTask(divisionTask);
            }
        }
        // Results on the instance's points are saved too, each only if it has no id yet.
        saveNewResults(processInstance.getPoints());
    }

    public void saveProcessInstance(ProcessInstance processInstance, MasterUser masterUser) {
        // The account only appears in the log; nothing about who saved the instance is stored.
        logger.debug("Process instance {} saved by {}", processInstance, masterUser);
        update(processInstance);
    }

    public ProcessInstance startNewProcess(ProcessTemplate processTemplate, String name, MasterUser creator) {
        ProcessInstance processInstance = createProcessInstance(processTemplate, creator, null);
        // The name goes into the additional description; no passing parameters are set on this
        // path.
        processInstance.setAdditionalDescription(name);
        return startProcess(processInstance);
    }

    public ProcessInstance startNewProcess(ProcessTemplate processTemplate, MasterUser creator, Map<String, Object> variables) {
        // Passing parameters come from the variables, and no additional description is set.
        return startProcess(createProcessInstance(processTemplate, creator, variables));
    }

    /**
     * A RUN process of the template with one division task per template division. The given
     * variables become its passing parameters, except the ODG process id of the caller's
     * process, which would otherwise replace the id of the new process in Camunda.
     */
    private ProcessInstance createProcessInstance(ProcessTemplate processTemplate, MasterUser creator, Map<String, Object> variables) {
        // One timestamp serves as the start date and as every task's creation date, so they are
        // equal.
        Date now = new Date();
        ProcessInstance processInstance = new ProcessInstance();
        processInstance.setTemplate(processTemplate);
        processInstance.setState(ProcessState.RUN);
        processInstance.setStartDate(now);
        processInstance.setProcessCreator(creator);
        if (variables != null) {
            // The removal works on a copy, so the caller's map keeps its odg_process_instance_id
            // entry.
            HashMap<String, Object> passingParameters = new HashMap<>(variables);
            passingParameters.remove("odg_process_instance_id");
            processInstance.setPassingParameters(passingParameters);
        }
        // Tasks follow the order of the template's division list, and a template with no divisions
        // gives a process without tasks. The tasks get ids only when update stores them.
        for (Division division : processTemplate.getDivisions()) {
            DivisionTask divisionTask = new DivisionTask();
            divisionTask.setProcess(processInstance);
            divisionTask.setDivision(division);
            divisionTask.setCreationDate(now);
            processInstance.getTasks().add(divisionTask);
        }
        return processInstance;
    }

    private ProcessInstance startProcess(ProcessInstance processInstance) {
        // Storing first gives the instance and its new tasks ids before the engine receives the
        // instance.
        update(processInstance);
        logger.debug("New process instance {} with id {} of template {}", processInstance, processInstance.getId(), processInstance.getTemplate());
        BpmnOdgProcessEngine.getInstance().startProcessInstance(processInstance);
        return processInstance;
    }

    public void stopProcessInstance(ProcessInstance processInstance) {
        // The STOP state is stored before the instance is queued with the engine.
        processInstance.setState(ProcessState.STOP);
        update(processInstance);
        BpmnOdgProcessEngine.getInstance().addToStop(processInstance);
    }

    public List<ProcessInstance> getProcessInstanceByProcessTemplateAndCreationDateBetween(ProcessTemplate processTemplate, Date from, Date to) {
        // Both bounds are inclusive: a start equal to from or to is kept, and one a millisecond
        // outside is not. Instances without a start date are skipped.
        return processInstances.values().stream()
                .filter(p -> p.getTemplate() == processTemplate)
                .filter(p -> p.getStartDate() != null && !p.getStartDate().before(from) && !p.getStartDate().after(to))
                .collect(Collectors.toList());
    }

    public ProcessInstance getParent(ProcessInstance processInstance) {
        // The parent is the stored instance whose child list holds this very object; with several
        // such parents the lowest id wins, and none gives null.
        return processInstances.values().stream()
                .filter(p -> p.getChildInstances().stream().anyMatch(c -> c == processInstance))
                .findFirst().orElse(null);
    }

    // ---- templates ----

    public void saveProcessTemplate(ProcessTemplate processTemplate) {
        processTemplate.setId(DefaultService.idFor(processTemplate.getId()));
        processTemplates.put(processTemplate.getId(), processTemplate);
    }

    public List<ProcessTemplate> getProcessTemplates() {
        // A new list, so callers can change it without affecting the stored templates.
        return new ArrayList<>(processTemplates.values());
    }

    public List<ProcessTemplate> getProcessTemplatesByName(String name) {
        // Objects.equals lets a null name find templates that have no name.
        return processTemplates.values().stream()
                .filter(t -> Objects.equals(t.getName(), name))
                .collect(Collectors.toList());
    }

    public ProcessTemplate getProcessTemplateById(Long id) {
        return id == null ? null : processTemplates.get(id);
    }

    // ---- division tasks ----

    /**
     * Stores the task (a new one gets its id) and gives ids to its new results.
     */
    public void saveDivisionTask(DivisionTask divisionTask) {
        // New results of the task get ids through the result service after the task itself is
        // stored.
        divisionTask.setId(DefaultService.idFor(divisionTask.getId()));
        divisionTasks.put(divisionTask.getId(), divisionTask);
        saveNewResults(divisionTask.getTaskResults());
    }

    public DivisionTask getDivisionTask(Long id) {
        return id == null ? null : divisionTasks.get(id);
    }

    public List<DivisionTask> findDivisionTaskByDivisionAndProcessInstance(Division division, ProcessInstance processInstance) {
        if (division == null || processInstance == null) {
            return new ArrayList<>();
        }
        // Searches the instance's own task list, not the stored tasks, so tasks without an id are
        // found too.
        return processInstance.getTasks().stream()
                .filter(t -> t.getDivision() == division)
                .collect(Collectors.toList());
    }

    /**
     * Tasks of the division in any process (used by ResultManagementService).
     */
    List<DivisionTask> findDivisionTaskByDivision(Division division) {
        // Unlike the method above, this scans the stored tasks of every process.
        return divisionTasks.values().stream()
                .filter(t -> t.getDivision() == division)
                .collect(Collectors.toList());
    }

    /**
     * The task holding the users chosen in a USER_SELECTION result. The second parameter is
     * not used (callers pass null).
     */
    public DivisionTask getPlaceHolderForPointUsers(DesktopSweepPointV2 result, Object unused) {
        // Reads the holder straight from the result; the stored tasks are not consulted.
        return result == null ? null : result.getPlaceHolderForUsers();
    }

    // ---- assignation history ----

    public List<DivisionTaskAssignationHistory> findAssignationHistoryForDivision(DivisionTask divisionTask) {
        // History is keyed by task id, so a task without an id has none.
        if (divisionTask == null || divisionTask.getId() == null) {
            return new ArrayList<>();
        }
        List<DivisionTaskAssignationHistory> history = assignationHistory.get(divisionTask.getId());
        if (history == null) {
            return new ArrayList<>();
        }
        // Copying iterates over the synchronized list, which needs its lock held; the caller gets
        // a private list.
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    /**
     * Appends a record holding a snapshot of the task: a copy (not stored as a task) with the
     * task's current users, so later records can be compared with the task as it is then.
     */
    public void addAssignationHistoryForDivisionTask(DivisionTask divisionTask) {
        // The task needs an id to key its history, so an unsaved task is stored first.
        if (divisionTask.getId() == null) {
            saveDivisionTask(divisionTask);
        }
        // The snapshot copies the user list instead of sharing it, so later changes to the task's
        // users leave this record unchanged. The snapshot is not stored as a task and has no id.
        DivisionTask snapshot = new DivisionTask();
        snapshot.setDivision(divisionTask.getDivision());
        snapshot.setProcess(divisionTask.getProcess());
        snapshot.setCreationDate(new Date());
        snapshot.getAccessedUsers().addAll(divisionTask.getAccessedUsers());

        DivisionTaskAssignationHistory record = new DivisionTaskAssignationHistory();
        record.setId(DefaultService.idFor(null));
        record.setDivisionTask(snapshot);
        List<DivisionTaskAssignationHistory> history =
                assignationHistory.computeIfAbsent(divisionTask.getId(), id -> Collections.synchronizedList(new ArrayList<>()));
        history.add(record);
    }

    public DivisionTaskAssignationHistory findLastAssignationHistory(DivisionTask divisionTask) {
        List<DivisionTaskAssignationHistory> history = findAssignationHistoryForDivision(divisionTask);
        // Records are appended in call order, so the last element is the most recent one.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    // ---- triggers ----

    public void save(DivisionTaskTrigger divisionTaskTrigger) {
        divisionTaskTrigger.setId(DefaultService.idFor(divisionTaskTrigger.getId()));
        divisionTaskTriggers.put(divisionTaskTrigger.getId(), divisionTaskTrigger);
    }

    public List<DivisionTaskTrigger> findTriggersByTriggerActivateDivisionTask(DivisionTask divisionTask) {
        // Reference match on the task that the trigger activates.
        return divisionTaskTriggers.values().stream()
                .filter(t -> t.getTriggerActivateDivisionTask() == divisionTask)
                .collect(Collectors.toList());
    }

    // ---- CAPA ----

    public void save(CapaPlan capaPlan) {
        capaPlan.setId(DefaultService.idFor(capaPlan.getId()));
        capaPlans.put(capaPlan.getId(), capaPlan);
    }

    public void save(Capa capa) {
        capa.setId(DefaultService.idFor(capa.getId()));
        capas.put(capa.getId(), capa);
    }

    public void save(SurrogateCapaPlanAdapter surrogateCapaPlanAdapter) {
        surrogateCapaPlanAdapter.setId(DefaultService.idFor(surrogateCapaPlanAdapter.getId()));
        surrogateCapaPlans.put(surrogateCapaPlanAdapter.getId(), surrogateCapaPlanAdapter);
    }

    public CapaPlan findProcessInstanceCapaPlan(ProcessInstance processInstance) {
        if (processInstance == null) {
            return null;
        }
        // reduce keeps the later element each time, so among several plans of the process the one
        // with the highest id wins: ids 4 and 9 give 9.
        return capaPlans.values().stream()
                .filter(p -> p.getCapaProcessInstance() == processInstance)
                .reduce((first, second) -> second).orElse(null);
    }

    public List<Capa> findCapaByProcessInstance(ProcessInstance processInstance) {
        if (processInstance == null) {
            return new ArrayList<>();
        }
        // All CAPAs of the process, matched by reference, in id order; an empty list when there
        // are none.
        return capas.values().stream()
                .filter(c -> c.getProcessInstance() == processInstance)
                .collect(Collectors.toList());
    }

    /**
     * The newest adapter whose target is this process, or null (also for a null process).
     */
    public SurrogateCapaPlanAdapter findSurrogateCapaPlanByProcessInstance(ProcessInstance processInstance) {
        if (processInstance == null) {
            return null;
        }
        return surrogateCapaPlans.values().stream()
                .filter(s -> s.getTargetProcessInstance() == processInstance)
                .reduce((first, second) -> second).orElse(null);
    }

    // ---- resource installations of blocks ----

    public void save(DivisionResourceInstallations installations) {
        installations.setId(DefaultService.idFor(installations.getId()));
        divisionResourceInstallations.put(installations.getId(), installations);
    }

    public List<DivisionResourceInstallations> getProcessInstanceResourceInstallations(ProcessInstance processInstance, Division division) {
        // Both links are compared by reference, so a null division matches installations that have
        // no division.
        return divisionResourceInstallations.values().stream()
                .filter(i -> i.getProcessInstance() == processInstance)
                .filter(i -> i.getDivision() == division)
                .collect(Collectors.toList());
    }

    // ---- specifications ----

    public List<SpecificationVersion> findSpecificationVersionByProcessInstance(ProcessInstance processInstance) {
        // For a process without stored versions, a new empty list is returned without being
        // stored, so adding to it changes nothing here.
        return processSpecificationVersions.getOrDefault(processInstance.getId(), new ArrayList<>());
    }

    /**
     * Stores the specification versions used by the process (replaces earlier ones).
     */
    public void saveSpecificationVersionsForProcessInstance(ProcessInstance processInstance, List<SpecificationVersion> versions) {
        // The given list object itself is stored, not a copy, so later changes the caller makes to
        // it show here.
        processSpecificationVersions.put(processInstance.getId(), versions);
    }

    // ---- investigations ----

    public void save(IsikawaDataElementJson element) {
        element.setId(DefaultService.idFor(element.getId()));
        isikawaElements.put(element.getId(), element);
    }

    /**
     * The root of the process's Ishikawa tree: its element that is no other element's child.
     */
    public IsikawaDataElementJson findByProcessInstance(ProcessInstance processInstance) {
        // Restricting to the process first keeps the root search inside this process's elements.
        List<IsikawaDataElementJson> ofProcess = isikawaElements.values().stream()
                .filter(e -> e.getProcessInstance() == processInstance)
                .collect(Collectors.toList());
        // With several roots the lowest id wins; if every element is listed as another's child,
        // the result is null.
        return ofProcess.stream()
                .filter(e -> ofProcess.stream().noneMatch(parent -> parent.getChildren().contains(e)))
                .findFirst().orElse(null);
    }

    public void save(FiveWhyElement element) {
        element.setId(DefaultService.idFor(element.getId()));
        fiveWhyElements.put(element.getId(), element);
    }

    /**
     * Elements of the task's five-why tree that are no other element's child.
     */
    public List<FiveWhyElement> findRootFiveWhyElements(DivisionTask divisionTask) {
        List<FiveWhyElement> ofTask = fiveWhyElements.values().stream()
                .filter(e -> e.getContainer() == divisionTask)
                .collect(Collectors.toList());
        // The parent search runs over every stored element, not only this task's, so an element
        // listed as a child of another container's element is not a root here.
        return ofTask.stream()
                .filter(e -> fiveWhyElements.values().stream().noneMatch(parent -> parent.getChildrens().contains(e)))
                .collect(Collectors.toList());
    }

    // ---- helpers ----

    private void saveNewResults(List<DesktopSweepPointV2> results) {
        // Results that already have an id are skipped; each new one is saved through the result
        // management service that DefaultService provides.
        for (DesktopSweepPointV2 result : results) {
            if (result.getId() == null) {
                DefaultService.getResultManagementService().saveResult(result);
            }
        }
    }
}
