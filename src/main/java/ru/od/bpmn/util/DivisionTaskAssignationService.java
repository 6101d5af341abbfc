/*
 * Scans recent active Camunda tasks and brings each matching ODG division task into a runnable,
 * assigned state. findTasks selects tasks created in the last 30 minutes. For each one,
 * processTask resolves the ODG process from the business key, and processProcessInstancess
 * resolves the division from the task definition key. processDivisionTask then either asks the
 * engine to activate the division task or to assign users to it. Missing data raises Camunda
 * incidents on the task's execution. divisionTaskProcessed is kept across runs, so support is told
 * about an unassigned division task once per service instance.
 */
package ru.od.bpmn.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionTags;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

public class DivisionTaskAssignationService {

  private Logger logger = LoggerFactory.getLogger(DivisionTaskAssignationService.class);

  private TaskService taskService;
  private RuntimeService runtimeService;
  //флаг того, что по ODG задаче отправлена обратная связь для технической поддержки
  private Map<DivisionTask, Boolean> divisionTaskProcessed = new HashMap<>();
  private BpmnOdgProcessEngine engine;

  /**
   * Both Camunda services come from the engine's process engine; the engine itself is kept for
   * division-task lookup, activation and user assignment.
   */
  public DivisionTaskAssignationService(BpmnOdgProcessEngine engine) {
    taskService = engine.getProcessEngine().getTaskService();
    runtimeService = engine.getProcessEngine().getRuntimeService();
    this.engine = engine;
  }

  /**
   * Рутина, отдельная от Camunda, по проверке задач, активных и создданных в последние полчаса
   */
  public void findTasks() {
    Calendar calendar = Calendar.getInstance();
    // Cutoff example: at 12:00 only tasks created after 11:30 pass the filter; all active tasks
    // are listed first and filtered in memory.
    calendar.add(Calendar.MINUTE, -30);
    List<Task> tasks =
        taskService
            .createTaskQuery()
            .active()
            .list()
            .stream()
            .filter(task -> task.getCreateTime().after(calendar.getTime()))
            .collect(Collectors.toList());
      checkTasksInAllProcessInstanceWithRunState(tasks);
  }

  public void checkTasksInAllProcessInstanceWithRunState(List<Task> tasks)
    {
    logger.debug("Начало работы рутины по назначению задача");
      // Each task runs in its own try, so an exception from one task is logged with its id and the
      // remaining tasks are still handled.
      for (Task task : tasks) {
        try {
          processTask(task);
        } catch (Exception ex) {
          logger.error(String.format("Ошибка при обработке camundaTask с id = %s", task.getId()), ex);
        }
      }
      logger.debug("Остановка работы рутины по назначению задач");
    }

    /**
     * Проверяем, что по структуре все настроено правильно и продолжаем работу
     *
     * @param task
     */
    private void processTask(Task task) {
      // singleResult yields null when no running process instance has this id; that case becomes
      // an incident instead of an exception.
      ProcessInstance camundaProcess = runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).singleResult();
      if (camundaProcess != null) {
        // The business key must be the numeric ODG process id. A null or non-numeric key throws
        // here; the loop logs it and goes on with the remaining tasks.
        long processInstanceId = Long.parseLong(camundaProcess.getBusinessKey());
        ru.selreria.odgassist.model.process.ProcessInstance odgProcess = DefaultService.getProcessManagementService().getById(processInstanceId);
        processProcessInstancess(task, camundaProcess, odgProcess);
      } else {
        String executionId = task.getExecutionId();
        String taskDefinitionKey = task.getTaskDefinitionKey();
        String message = String.format("camundaProcess = null, task = %s, executionId = %s, taskDefinitionKey = %s",
            task, executionId, taskDefinitionKey);
        // The incident is attached to the task's execution, with the task, execution and
        // definition key in its message.
        runtimeService.createIncident("executeInternal", task.getExecutionId(), "camundaProcessIsNull", message);
      }
    }

    /**
     * Processes found ODG process with "RUN" state
     *
     * @param task
     * @param camundaProcess
     * @param odgProcess
     */
    private void processProcessInstancess(Task task,
                                          ProcessInstance camundaProcess,
                                          ru.selreria.odgassist.model.process.ProcessInstance odgProcess) {
      if (odgProcess != null) {
        // This is also parsed outside the try below, so a malformed definition key is logged by
        // the loop too.
        long divisionId = getDivisionIdFromTask(task);
        // When the division is not found, the task is skipped silently, with no incident and no
        // log.
        Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionId);
        if (division != null) {
          // Failures here are logged together with the ODG process id and do not reach the outer
          // loop's handler.
          try {
            processDivisionTask(task, camundaProcess, odgProcess, division);
          } catch (Exception ex) {
            String message =
                String.format(
                    "Ошибка при обработке camundaTask с id = %s в processInstance с id = %d",
                    task.getId(), odgProcess.getId());
            logger.error(message, ex);
          }
        }
      } else {
        String message =
            String.format(
                "Процесс odgaAssist = null, task = %s, camundaProcess = %s",
                task, camundaProcess);
        runtimeService.createIncident("executeInternal", task.getExecutionId(), "odgProcessIsNull", message);
      }
    }

    private void processDivisionTask(
        Task task,
        ProcessInstance camundaProcess,
        ru.selreria.odgassist.model.process.ProcessInstance odgProcess,
        Division division) {
      //TODO IMPROVE add check by both division id and process id
      DivisionTask divisionTask = engine.getCamundaTaskDivisionTask(task);
      if (divisionTask != null) {
        // Not yet runnable: the engine activates it, and the stored copy is read again to check
        // whether activation took effect.
        if (!divisionTask.getCanBeRun()) {
          engine.processNewTask(task);
          boolean divisionTaskActive =
              DefaultService.getProcessManagementService()
                  .getDivisionTask(divisionTask.getId())
                  .getCanBeRun();
          if (!divisionTaskActive) {
            String message = "Задача не активна в odgAssist";
            runtimeService.createIncident("executeInternal", task.getExecutionId(), "inactiveOdgTask", message);
          }
        } else {
          // Only a runnable task with no users is assigned, so later runs over the same 30-minute
          // window leave already assigned tasks alone.
          if (divisionTask.getAccessedUsers().isEmpty()) {
            String assignationProperty = divisionTask.getDivision().getAssignationProperty();
            // An empty assignation property raises an incident, but assignment is still attempted
            // below.
            if (assignationProperty == null || assignationProperty.isEmpty()) {
              String message =
                  String.format(
                      "Пустое назначение для задачи %s с id %s из процесса %s c id %s процесс Camunda: %s",
                      divisionTask,
                      divisionTask.getId(),
                      odgProcess,
                      odgProcess.getId(),
                      camundaProcess);
              runtimeService.createIncident("executeInternal", task.getExecutionId(), "emptyOrNullAssignation", message);
            }
            engine.processUsers(camundaProcess, odgProcess, task, divisionTask);
            // The task is saved and then re-read from the service, so the user check below sees
            // the stored result, not the local object.
            DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            boolean divisionTaskHasAssignedUsers =
                !DefaultService.getProcessManagementService()
                    .getDivisionTask(divisionTask.getId())
                    .getAccessedUsers()
                    .isEmpty();
            if (!divisionTaskHasAssignedUsers) {
              String divisionHasNoUsers =
                  "У задачи нет назначенных пользователей. AssignationProperty " +
                  assignationProperty;
              String camundaProcessForMessage = "camundaProcess" + camundaProcess;
              StringBuilder message = new StringBuilder();
              message.append(divisionHasNoUsers);
              message.append(" ");
              message.append(camundaProcessForMessage);
              runtimeService.createIncident(
                  "executeInternal", task.getExecutionId(), "odgTaskHasNoUsers", message.toString());
              logger.error(message.toString());
            }
            // Support is notified only once per division task, tracked by the in-memory map that
            // keys on DivisionTask equality; the map is lost when the service is recreated.
            if (!divisionTaskHasAssignedUsers && (divisionTaskProcessed.get(divisionTask) == null
                    || !divisionTaskProcessed.get(divisionTask)))
            {
              // Divisions tagged IGNORE_NO_ASSIGNMENT still get the incident but no notification
              // and no flag, so each later run checks them again.
              if (!divisionTask.getDivision().getTags().contains(DivisionTags.IGNORE_NO_ASSIGNMENT.getValue()))
              {
                sendMessageToSupportAboutNotAssignedTask(divisionTask);
                divisionTaskProcessed.put(divisionTask, true);
              }
            }
          }
        }
      } else {
        // No division task matches this Camunda task: the problem is reported both as an incident
        // and in the log.
        String message = String.format(
            "DivisionTask = null процесса %s c id %s процесс Camunda: %s",
            odgProcess, odgProcess.getId(), camundaProcess
        );
        runtimeService.createIncident("executeInternal", task.getExecutionId(), "odgTaskIsNull", message);
        logger.error(message);
      }
    }
  private void sendMessageToSupportAboutNotAssignedTask(DivisionTask divisionTask)
  {
    // The %d placeholders require the division task id and process id to be integral numbers.
    DefaultService.getNotificationService().notifySupport(String.format("Задача %s в процессе %s должна была быть активирована, но этого не произошло. Идентификатор действия %d идентификатор процесса %d", divisionTask.getDivision().toString(), divisionTask.getProcess().toString(), divisionTask.getId(), divisionTask.getProcess().getId()));
  }
    /**
     * Returns the first division task for the division in the given process instance, or null when
     * there is none.
     */
    private DivisionTask findDivisionTask(
        Division division,
        ru.selreria.odgassist.model.process.ProcessInstance odgProcessInstance) {
      return DefaultService.getProcessManagementService()
          .findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance)
          .stream()
          .findFirst()
          .orElse(null);
    }

    // Идентификатор элемента процесса берётся из ключа определения задачи вида "<префикс>_<id>"
    private long getDivisionIdFromTask(Task task) {
      // Takes the segment after the first underscore: "Task_42" gives 42, and "Task_42_x" also
      // gives 42. A key without '_' or with a non-numeric segment throws.
      return Long.parseLong(task.getTaskDefinitionKey().split("_")[1]);
    }
  }
