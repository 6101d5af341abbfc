/*
 * Connects the application's process instances and division tasks to a Camunda engine.
 * startProcessInstance deploys a template's BPMN file the first time it is needed and starts a
 * Camunda instance whose business key is the application process id. processNewTask turns each new
 * Camunda user task into an active DivisionTask with deadlines, assignees and channel messages;
 * performNewElementToCamunda writes a completed DivisionTask's results into process variables and
 * completes the Camunda task. In-memory maps cache id mappings, task descriptions and which task
 * keys sit inside subprocesses, and a background loop drains processInstancesToStop. The static
 * JDBC settings and application context must be set before construction or run().
 */
package ru.od.bpmn;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.camunda.bpm.engine.OptimisticLockingException;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.delegate.Expression;
import org.camunda.bpm.engine.exception.NullValueException;
import org.camunda.bpm.engine.history.HistoricProcessInstance;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.jobexecutor.JobExecutor;
import org.camunda.bpm.engine.impl.persistence.entity.DeploymentEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.task.TaskDefinition;
import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.DeploymentBuilder;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.EventSubscription;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

import ru.od.bpmn.util.CamundaNode;
import ru.od.bpmn.util.DivisionProcessUserWrapper;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionTags;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.date_controllers.WorkDateCalculator;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.BpmTaskAssignmentProperties;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.DivisionTaskTrigger;
import ru.selreria.odgassist.model.process.DivisionTaskTriggerType;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

/**
 * Bridges the application and Camunda, using the key convention "division_<divisionId>" for
 * Camunda task definition keys (for example "division_42" resolves to division 42) and the
 * application process id as the Camunda business key.
 */
public class BpmnOdgProcessEngine {
    /**
     * General engine log; the second logger, taskMovementLogger, traces each task's path through
     * the retry loops and is public so other classes can write to the same trace.
     */
    private static final Logger logger = LoggerFactory.getLogger("bpmn_logger");
    public static final Logger taskMovementLogger = LoggerFactory.getLogger("task_movement");
    private final ProcessEngine processEngine;
    /**
     * Single permit shared by resetProcessTemplateDefinition and stop, so a template-cache reset
     * and engine shutdown never run at the same time; stop takes the permit and does not hand it
     * back.
     */
    private final Semaphore mainRoutineSemaphore = new Semaphore(1);
    private final TaskService taskService;
    /**
     * Static connection settings read only by the one-argument constructor, so setJdbcProperties
     * has to be called before any engine is built for them to apply.
     */
    private static String jdbcUrl;
    private static String jdbcUsername;
    private static String jdbcPassword;
    private RepositoryService repositoryService;
    private RuntimeService runtimeService;

    /**
     * Users already handed out to multi-instance tasks in $user_parameter_ assignment; only
     * accessed while multiuserSet is held, so that parallel instances get different users.
     */
    private final Set<DivisionProcessUserWrapper> thisTurnMultiinstanceAlreadySetUsers = new HashSet<>();
    /**
     * Processes queued by addToStop; the update loop in runUpdateRoutine drains this queue about
     * every 500 ms, so stopping is asynchronous for callers.
     */
    private ConcurrentLinkedQueue<ProcessInstance> processInstancesToStop = new ConcurrentLinkedQueue<>();
    private static ApplicationContext applicationContext;

    public void addToStop(ProcessInstance processInstance){
        this.processInstancesToStop.add(processInstance);
    }
    /**
     * Set only by getDetachedInstance; a detached engine skips directory and channel setup in
     * run(), so its channel fields stay null and every channel send is skipped or fails quietly.
     */
    private boolean detached = false;
    Multiset<Long> processInstanceIdExceptionCounts = HashMultiset.create();
    /**
     * Application process id (as a decimal string) to Camunda process instance id; filled by
     * startProcessInstance, createNewProcessInstance, processNewTask and
     * performNewElementToCamunda, and cleared for a process by stopProcessInstance.
     */
    @Deprecated
    private Map<String, String> odgProcessInstanceKeyToBpmInstanceKey = new ConcurrentHashMap<>();
    /**
     * Template id string to deployed Camunda definition id, filled by createProcessTemplate;
     * removing an entry makes the next createNewProcessInstance deploy the template again.
     */
    private Map<String, String> odgProcessTemplateKeyBpmModelId = new ConcurrentHashMap<>();
    /**
     * Keyed by Camunda process instance id; this class only creates empty lists here for each
     * instance it meets.
     */
    private Map<String, List<Task>> taskStates = new ConcurrentHashMap<>();
    /**
     * Task definition key or task name to its description text; processUsers reads that text as
     * the assignee directive (for example "$creator"), looking up the key first and the name
     * second.
     */
    private Map<String, String> taskToDescriptionMap = new ConcurrentHashMap<>();
    /**
     * DivisionTasks for which the second-check notice was already sent, so repeated
     * performNewElementToCamunda calls for the same unchecked task notify only once;
     * processCompleteTask removes the entry.
     */
    private Set<DivisionTask> doubleCheckNotifiedTasks = new ConcurrentHashSet<>();
    /**
     * BPMN task ids found by processModel inside subprocesses; this set and the one below are
     * shared across all templates and act as the cache behind isTaskMultiinstance.
     */
    private Set<String> subprocessedTasks = new ConcurrentHashSet<>();
    private Set<String> defenetellyNotSubProcessedTasks = new ConcurrentHashSet<>();
    private static BpmnOdgProcessEngine instance;
    /**
     * Loop flag of the update routine; volatile because stop() clears it on another thread than
     * the loop that reads it.
     */
    private volatile boolean run;
    /**
     * Optional supplier of a Deviation for a process, used by insertDeviationValues, which does
     * nothing while it is null.
     */
    private static Function<ProcessInstance, Deviation> deviationFunction;
    private File persistingDirectory;
    private List<ProcessInstance> predefinedProcessInstance;
    private MessageChannel taskCompleteChannel;
    private MessageChannel taskActivatedChannel;
    private MessageChannel taskUncompleteChannel;
    private MessageChannel taskNeedYourConfirmationChannel;
    private int MAX_EXEPTION_COUNT_TO_PAUSE = 6;
    private static BpmnOdgProcessEngine staticBpmnOdgProcessEngine;
    /**
     * Boxed flag that isTaskMultiinstance and processUsers unbox, so it must be set (via
     * setUseMultiinstanceTasks or useMultiinstanceTasks) before any task is processed or those
     * calls throw NullPointerException.
     */
    private Boolean useMultiinstanceTasks;
    /**
     * Job executor taken from the engine configuration so stop() can shut it down before closing
     * the engine.
     */
    private JobExecutor jobExecutor;

    public void setUseMultiinstanceTasks(Boolean useMultiinstanceTasks) {
        this.useMultiinstanceTasks = useMultiinstanceTasks;
    }

    /**
     * Looks up tasks through the cached id mapping, so it only finds tasks for processes this
     * engine has started, adopted or seen a task from since it was created.
     */
    public List<Task> getCurrentTasks(ProcessInstance processInstance) {
        String processKey = "" + processInstance.getId();
        String bpmnInstanceKey = this.odgProcessInstanceKeyToBpmInstanceKey.get(processKey);
        return this.taskService.createTaskQuery().processInstanceId(bpmnInstanceKey).list();
    }

    public void completeTask(String taskId) {
        this.taskService.complete(taskId);
    }

    /**
     * Runs on the caller's thread under the shared semaphore; dropping the cached definition id is
     * enough to force a fresh deployment, because createNewProcessInstance checks this map before
     * starting an instance.
     */
    public void resetProcessTemplateDefinition(ProcessTemplate processTemplate) {
        Runnable runnable = () -> {
            try {
                this.mainRoutineSemaphore.acquire();
                this.odgProcessTemplateKeyBpmModelId.remove("" + processTemplate.getId());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.mainRoutineSemaphore.release();
            }
        };
        runnable.run();
    }


    /**
     * Writes a process-level variable through the cached id mapping, while getParameters below
     * reads through the Camunda id stored on the process itself; the two can differ when the cache
     * is stale.
     */
    public void setParameter(ProcessInstance processInstance, String parameterName, Object value) {
        this.runtimeService.setVariable(this.odgProcessInstanceKeyToBpmInstanceKey.get("" + processInstance.getId()),
                parameterName, value);
    }


    public Map<String, Object> getParameters(ProcessInstance processInstance) {
        return this.runtimeService.getVariables(processInstance.getCamundaProcessInstanceId());
    }

    /**
     * Takes the part after the first underscore as the division id, e.g. "division_42" gives 42; a
     * key without an underscore or with a non-numeric part throws.
     */
    public Division getDivisionByTaskDefinition(Task task) {

        long divisionKey = Long.parseLong(task.getTaskDefinitionKey().split("_")[1]);
        Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionKey);
        return division;
    }

    /**
     * Inverse of the variable naming used in processParametersToEngine: "parameter_17" loads point
     * 17, and any other prefix gives null.
     */
    public Point getPointByParameterId(String parameterId) {
        Point result;
        if (!parameterId.startsWith("parameter_")) {
            result = null;
        } else {
            result = DefaultService.getPointManagementService().getPointById(
                    Long.valueOf(parameterId.replace("parameter_", "")));
        }
        return result;
    }

    /**
     * Returns the instance registered by runWithExtenalProcessEngine; before that call it is null,
     * which both main methods depend on.
     */
    public static BpmnOdgProcessEngine getInstance() {
        return instance;
    }


    /**
     * Gives each detached engine its own randomly named in-memory H2 database, so detached engines
     * do not share Camunda state; DB_CLOSE_DELAY keeps the database alive for that many seconds
     * after its last connection closes.
     */
    public static BpmnOdgProcessEngine getDetachedInstance(List<ProcessInstance> predefinedProcessInstance) {
        BpmnOdgProcessEngine bpmnOdgProcessEngine = new BpmnOdgProcessEngine("jdbc:h2:mem:my-own-db" + Math.round(Math.random() * Long.MAX_VALUE) + ";DB_CLOSE_DELAY=1000");
        bpmnOdgProcessEngine.detached = true;
        bpmnOdgProcessEngine.predefinedProcessInstance = predefinedProcessInstance;
        return bpmnOdgProcessEngine;
    }

    public static void setJdbcProperties(String jdbcUrl, String jdbcUsername, String jdbcPassword) {
        BpmnOdgProcessEngine.jdbcUrl = jdbcUrl;

        BpmnOdgProcessEngine.jdbcUsername = jdbcUsername;
        BpmnOdgProcessEngine.jdbcPassword = jdbcPassword;
    }


    public ProcessEngine getProcessEngine() {
        return processEngine;
    }

    /**
     * Shutdown order: hold the semaphore, clear the loop flag, pause so the loop (which sleeps up
     * to 500 ms per round) can finish, stop the start executor, the cancellation scheduler and the
     * job executor, then close the engine.
     */
    public void stop() throws InterruptedException {
        this.mainRoutineSemaphore.acquire();
        System.out.println("-----------#####Arque main routine semaphore");
        this.run = false;
        System.out.println("-----------#####Set run to false");
        Thread.sleep(1000);
        executorService.shutdown();
        executor.shutdown();
        jobExecutor.shutdown();
        Thread.sleep(1000);
        System.out.println("-----------#####Wait 10 seconds");
        this.processEngine.close();
        Thread.sleep(2000);
        System.out.println("Process engine stopped");
    }


    /**
     * Camunda instances are matched by business key, which is the application process id as a
     * string, so more than one instance can come back for the same process.
     */
    public List<org.camunda.bpm.engine.runtime.ProcessInstance> getInstances(Long processInstanceId) {
        List<org.camunda.bpm.engine.runtime.ProcessInstance> processInstances = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(processInstanceId + "").list();
        return processInstances;
    }

    /**
     * Sends a named signal only to the one execution subscribed to it. Returns false when the
     * process has no stored Camunda id or when anything throws, including the case where no
     * subscription has that name and the empty result is dereferenced.
     */
    public boolean sendSignal(ProcessInstance instance, String signal) {


        try {
            logger.debug(" Process instance {} instance and signal is {} ", instance, signal);

            String instanceBpmn = instance.getCamundaProcessInstanceId();

            logger.debug(instanceBpmn);
            if (instanceBpmn == null) {
                return false;
            }
            logger.debug("Start to send");
            // Only signal-type subscriptions of this Camunda instance are considered; the first
            // whose event name equals the requested signal is used.
            List<EventSubscription> subscriptions = runtimeService.createEventSubscriptionQuery().processInstanceId(instanceBpmn).eventType("signal").list();
            EventSubscription subscription = subscriptions.stream().filter(a -> a.getEventName().equals(signal)).findFirst().orElse(null);
            runtimeService.createSignalEvent(subscription.getEventName()).executionId(subscription.getExecutionId()).send();
            logger.debug("Succesfully send");
            return true;
        } catch (Exception e) {
            logger.error("Exeption during message send for process id {}", e, instance.getId());
            return false;
        }

    }

    public void useMultiinstanceTasks(Boolean use) {
        this.useMultiinstanceTasks = use;
    }

    public void reloadProcessTemplate(Long processTemplateId) throws InterruptedException {
        resetProcessTemplateDefinition(DefaultService.getProcessManagementService().getProcessTemplateById(processTemplateId));
    }

    /**
     * Stops the engine captured by main(ApplicationContext); it throws if that method has not run
     * first, because the static reference is only set there.
     */
    public void staticStop() {
        try {
            staticBpmnOdgProcessEngine.stop();
        } catch (InterruptedException e) {
            logger.error("Error during element performing", e);
        }
    }

    /**
     * Starts the update loop at most once while the run flag is set; a non-detached engine first
     * prepares the persisting directory and fetches the four message channels when an application
     * context is present.
     */
    public void run() {
        if (detached) {
            logger.debug("Start detached process engine");

            if (!this.run) {
                this.run = true;
                runUpdateRoutine();
            }
        } else {

            // File.mkdir creates only the last directory level, so the parent directory must
            // already exist for this to succeed.
            this.persistingDirectory = new File("/srv/assist/bpmn_ser/");
            if (!this.persistingDirectory.exists()) {
                this.persistingDirectory.mkdir();
            }
            // Without an application context the channels stay null; activation, completion and
            // confirmation messages are then skipped because their senders check for null.
            if (applicationContext != null) {
                this.taskCompleteChannel = applicationContext.getBean("taskCompleteChannel", MessageChannel.class);

                this.taskActivatedChannel = applicationContext.getBean("taskActivatedChannel", MessageChannel.class);
                this.taskUncompleteChannel = applicationContext.getBean("taskNotCompleteChannel", MessageChannel.class);
                this.taskNeedYourConfirmationChannel = applicationContext.getBean("taskNeedYourConfirmationChannel", MessageChannel.class);
            }
            if (!this.run) {
                this.run = true;
                runUpdateRoutine();
            }

        }
    }

    public BpmnOdgProcessEngine() {
        this(null);
    }

    /**
     * The configured database is used only when the static URL is set and no URL is passed in. In
     * that case the "dataSourceBpmn" bean replaces the URL settings when an application context
     * exists, and a missing bean makes getBean throw. In every other case an in-memory H2 database
     * is used: the passed URL, or "my-own-db" when none is passed.
     */
    public BpmnOdgProcessEngine(String jdbcUrlParameter) {
        ProcessEngineConfigurationImpl processEngineConfiguration;
        // Camunda creates or updates its schema on build because of
        // setDatabaseSchemaUpdate("true"), and setJobExecutorActivate(true) starts asynchronous
        // job processing with the engine.
        if (jdbcUrl != null && jdbcUrlParameter == null) {

            processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration.createStandaloneProcessEngineConfiguration();
            processEngineConfiguration.setJdbcUrl(jdbcUrl)
                    .setDatabaseSchemaUpdate("true")
                    .setJdbcUsername(jdbcUsername).setJdbcPassword(jdbcPassword)
                    .setJobExecutorActivate(true);
            if(applicationContext!=null) {
                DataSource bean = applicationContext.getBean("dataSourceBpmn", DataSource.class);
                processEngineConfiguration.setDataSource(bean);
            }
        } else {

            processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration
                    .createStandaloneInMemProcessEngineConfiguration()
                    .setDatabaseSchemaUpdate("true")
                    .setJdbcUrl(jdbcUrlParameter != null ? jdbcUrlParameter : "jdbc:h2:mem:my-own-db;DB_CLOSE_DELAY=1000")
                    .setJobExecutorActivate(true)
                    .setJdbcUsername("").setJdbcPassword("");
        }
        // Building the engine opens the database; the services are fetched once and kept in fields
        // that every other method uses.
        this.processEngine = processEngineConfiguration
                .buildProcessEngine();
        jobExecutor = processEngineConfiguration.getJobExecutor();
        repositoryService = processEngine.getRepositoryService();
        runtimeService = processEngine.getRuntimeService();
        taskService = processEngine.getTaskService();
    }

    /**
     * Wraps an engine built elsewhere; the context must define the four channel beans, since
     * getBean throws for a missing name and this constructor has no null check.
     */
    public BpmnOdgProcessEngine(ProcessEngine processEngine, ProcessEngineConfiguration processEngineConfiguration, ApplicationContext applicationContext) {
        this.processEngine = processEngine;
        jobExecutor = ((ProcessEngineConfigurationImpl) processEngineConfiguration).getJobExecutor();
        repositoryService = processEngine.getRepositoryService();
        runtimeService = processEngine.getRuntimeService();
        taskService = processEngine.getTaskService();
        this.taskCompleteChannel = applicationContext.getBean("taskCompleteChannel", MessageChannel.class);

        this.taskActivatedChannel = applicationContext.getBean("taskActivatedChannel", MessageChannel.class);
        this.taskUncompleteChannel = applicationContext.getBean("taskNotCompleteChannel", MessageChannel.class);
        this.taskNeedYourConfirmationChannel = applicationContext.getBean("taskNeedYourConfirmationChannel", MessageChannel.class);

    }

    /**
     * Sets the static context and the shared instance together, so getInstance and both main
     * methods see the wrapped engine afterwards.
     */
    public static BpmnOdgProcessEngine runWithExtenalProcessEngine(ProcessEngine processEngine, ProcessEngineConfiguration processEngineConfiguration, ApplicationContext applicationContext) {
        BpmnOdgProcessEngine.applicationContext = applicationContext;
        instance = new BpmnOdgProcessEngine(processEngine, processEngineConfiguration, applicationContext);
        return instance;
    }

    /**
     * Runs the start check on a new thread; runUpdateRoutine starts its own loop thread, so this
     * extra thread ends right after that.
     */
    public void detachRun() {
        Runnable runnable = () -> {
            if (!this.run) {
                this.run = true;
                runUpdateRoutine();
            }
        };
        new Thread(runnable).start();

    }

    /**
     * Expects runWithExtenalProcessEngine to have registered the instance beforehand; the instance
     * is also kept in the static field that staticStop uses.
     */
    public static void main(ApplicationContext applicationContext) {
        DefaultService.initByTarget("spring");
        BpmnOdgProcessEngine.applicationContext = applicationContext;
        staticBpmnOdgProcessEngine = BpmnOdgProcessEngine.getInstance();
        staticBpmnOdgProcessEngine.run();

    }


    /**
     * Same start path without an application context, so run() fetches no channels; a missing
     * registered instance makes the run() call throw.
     */
    public static void main(String[] args) {
        DefaultService.initByTarget("spring");
        BpmnOdgProcessEngine bpmnOdgProcessEngine = BpmnOdgProcessEngine.getInstance();
        bpmnOdgProcessEngine.run();
    }

    /**
     * Resolves the DivisionTask for a Camunda task the same way as getCamundaTaskDivisionTask, but
     * only prints a message; nothing is completed or saved.
     */
    public void stopTask(Task task) {
        org.camunda.bpm.engine.runtime.ProcessInstance processInstance =
                this.runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId())
                        .list().stream().findFirst().orElse(null);
        if (processInstance != null) {

            long processInstanceKey = Long.parseLong(processInstance.getBusinessKey());
            String camundaInstanceId = processInstance.getId();
            if (!this.taskStates.containsKey(camundaInstanceId)) {
                this.taskStates.put(camundaInstanceId, new ArrayList<>());
            }
            ProcessInstance odgProcessInstance = DefaultService.getProcessManagementService().getById(processInstanceKey);
            long divisionKey = Long.parseLong(task.getTaskDefinitionKey().split("_")[1]);
            Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionKey);

            if (division == null) {
                logger.error("Division for division key {} for division task {} is null for process id {}",
                        divisionKey, task.getTaskDefinitionKey(), processInstance.getId());
                return;
            }

            List<DivisionTask> divisionTaskList = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance).stream()

                    .collect(Collectors.toList());

            DivisionTask divisionTask;

            // For a multi-instance task the DivisionTask is matched by its pseudoname, which
            // equals the Camunda execution id.
            if (isTaskMultiinstance(processInstance, task)) {


                divisionTask = getDivisionMultiTask(task, divisionTaskList);

            } else {
                divisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance).stream().findFirst().orElse(null);
            }

            if (divisionTask != null && !divisionTask.isComplete()) {
                System.out.println("THIS TASK SHOULD BE COMPLETED BY CAMUNDA COMMAND BUT WE SHOULD PREVENT INTERLOOPS");
            }
        } else {
            System.out.println("NO TASK PROCESS WHY????");
        }

    }

    /**
     * Returns null when the task no longer exists. Otherwise the business key gives the
     * application process and the task key gives the division; a single-instance task maps to the
     * first DivisionTask of that division, a multi-instance task to the one whose pseudoname is
     * the execution id.
     */
    public DivisionTask getCamundaTaskDivisionTask(Task task1) {
        Task task = this.taskService.createTaskQuery().taskId(task1.getId()).singleResult();

        if (task == null) {
            return null;
        }


        org.camunda.bpm.engine.runtime.ProcessInstance processInstance =
                this.runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId())
                        .singleResult();

        long processInstanceKey = Long.parseLong(processInstance.getBusinessKey());
        ProcessInstance odgProcessInstance = DefaultService.getProcessManagementService().getById(processInstanceKey);

        long divisionKey = Long.parseLong(task.getTaskDefinitionKey().split("_")[1]);
        Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionKey);

        boolean taskMultiinstance = isTaskMultiinstance(processInstance, task);

        DivisionTask divisionTask;

        if (!taskMultiinstance) {
            divisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance).stream().findFirst().orElse(null);
        } else {

            List<DivisionTask> divisionTaskList = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance).stream()

                    .collect(Collectors.toList());

            divisionTask = getDivisionMultiTask(task, divisionTaskList);
        }

        return divisionTask;

    }

    public void processNewTask(Task task) {
        processNewTask(task, 0);
    }

    /**
     * Activates the DivisionTask for a new Camunda task. While the task, its process instance id
     * or the process instance is not yet visible, it sleeps 500 ms and calls itself one level
     * deeper, up to level 20, so it waits about ten seconds at most before giving up.
     */
    void processNewTask(Task task1, int level) {
        taskMovementLogger.debug("Process new task with name {} number of try is {} inside bpmnOdgProcessEngine", task1.getName(), level);
        logger.debug("Process new task with name {} for level {} ", task1.getName(), level);
        if (level > 20) {
            logger.debug("Too much level new task with name {} for level {} ", task1.getName(), level);
            taskMovementLogger.debug("Stop trying task with name {} number of try is {} inside bpmnOdgProcessEngine", task1.getName(), level);
            return;
        }


        // The passed task may come from a not yet committed transaction, so it is re-read by id;
        // only the fresh copy is used from here on.
        Task task = this.taskService.createTaskQuery().taskId(task1.getId()).singleResult();
        logger.debug("Get fresh task from database");
        if (task == null) {
            taskMovementLogger.debug("Reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);
            if (level < 20) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                taskMovementLogger.debug("Retry because reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);
                processNewTask(task1, level + 1);
            } else {
                taskMovementLogger.debug("Stop because too much attempts for checking because reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);

            }
            return;
        }

        if (task.getProcessInstanceId() == null) {
            taskMovementLogger.debug("Reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);
            if (level < 20) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                taskMovementLogger.debug("Retry because reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);
                processNewTask(task1, level + 1);
            } else {
                taskMovementLogger.debug("Stop because too much attempts for checking because reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);

            }
            return;
        }

        List<org.camunda.bpm.engine.runtime.ProcessInstance> processInstanceList = runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).list();
        if (processInstanceList.isEmpty()) {
            taskMovementLogger.debug("Reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);
            if (level < 20) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                taskMovementLogger.debug("Retry because reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);
                processNewTask(task1, level + 1);
            } else {
                taskMovementLogger.debug("Stop because too much attempts for checking because reactor is too fast for task with name {} number of try is {} inside bpmnOdgProcessEngine lets try again", task1.getName(), level);

            }
            return;
        }

        // The list check above guarantees a match at this moment, so this null branch only fires
        // if the instance disappears between the two queries.
        org.camunda.bpm.engine.runtime.ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).singleResult();
        if (processInstance == null) {
            taskMovementLogger.warn("!!!! Process instance in camunda has not found for new task with name {} number of try is {} inside bpmnOdgProcessEngine", task1.getName(), level);
            logger.debug("No camunda process instance");
            return;
        }

        taskMovementLogger.debug("Process instance in camunda has found for new task with name {} number of try is {} inside bpmnOdgProcessEngine", task1.getName(), level);
        logger.debug("Has camunda process instance");
        // The business key must be numeric, because it is the application process id set in
        // createNewProcessInstance.
        long processInstanceKey = Long.parseLong(processInstance.getBusinessKey());
        String camundaInstanceId = processInstance.getId();
        if (!this.taskStates.containsKey(camundaInstanceId)) {
            this.taskStates.put(camundaInstanceId, new ArrayList<>());
        }

        ProcessInstance odgProcessInstance = DefaultService.getProcessManagementService().getById(processInstanceKey);


        // A Camunda instance without its application process is suspended so it produces no
        // further tasks.
        if (odgProcessInstance == null) {
            logger.error("ERROR SOMEHOW PROCESS INSTANCE IN ODG IS NULL BUT NOT IN CAMUNDA id is {} ", camundaInstanceId);
            runtimeService.suspendProcessInstanceById(camundaInstanceId);
            return;
        }

        this.odgProcessInstanceKeyToBpmInstanceKey.put(Long.toString(odgProcessInstance.getId()), processInstance.getId());


        DivisionTask divisionTask;
        try {

            long divisionKey = Long.parseLong(task.getTaskDefinitionKey().split("_")[1]);
            Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionKey);
            if (division == null) {
                logger.error("Division for division key {} for division task {} is null for process id {}",
                        divisionKey, task.getTaskDefinitionKey(), processInstance.getId());
                return;
            }


            boolean taskMultiinstance = isTaskMultiinstance(processInstance, task);

            if (!taskMultiinstance) {


                // Single-instance tasks reuse the first DivisionTask of the division on every
                // activation, so a loop back in the BPMN reactivates the same record.
                divisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance).stream().findFirst().orElse(null);
            } else {

                // Each execution of a multi-instance task gets its own DivisionTask, identified by
                // the execution id stored as both pseudoname and executionId.
                String multiTaskId = this.getMultitaskId(task);


                List<DivisionTask> divisionTaskList = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance).stream()

                        .collect(Collectors.toList());
                if (divisionTaskList.isEmpty()) {
                    logger.error("Division task for division with id {} is null for process id {}",
                            division.getId(), processInstance.getId());
                    return;
                }

                logger.debug("New Multiinstance task");

                if (divisionTaskList.stream().anyMatch(a -> {
                    String pseudoname = a.getPseudoname();
                    String multitaskId = this.getMultitaskId(task);
                    boolean equals = multitaskId.equals(pseudoname);

                    return equals;

                })) {
                    divisionTask = this.getDivisionMultiTask(task, divisionTaskList);
                } else {
                    // No DivisionTask exists yet for this execution: one is created, linked to the
                    // process, given the users from the Camunda assignee field and saved.
                    divisionTask = new DivisionTask();
                    divisionTask.setProcess(odgProcessInstance);
                    divisionTask.setDivision(division);
                    divisionTask.setPseudoname(multiTaskId);
                    divisionTask.setExecutionId(multiTaskId);
                    odgProcessInstance.getTasks().add(divisionTask);
                    assignFieldUsersToDivisionTask(task, divisionTask);

                    DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                    DefaultService.getProcessManagementService().update(odgProcessInstance);
                    // The id, read after saveDivisionTask, is stored as an execution-local
                    // variable such as "id_of_division_task42", so a later $same directive in the
                    // same branch finds the exact DivisionTask (see processUsers and
                    // getGraphDivsionTask).
                    String idVariableName = "id_of_division_task" + division.getId();
                    long id = divisionTask.getId();
                    logger.warn("Wants to Set parameter {} to execution {} with value {} ", idVariableName, task.getExecutionId(), new Long(id));

                    this.runtimeService.setVariableLocal(task.getExecutionId(), idVariableName, String.valueOf(id));
                    logger.warn(" {} Completelly Set parameter {} to execution {} with value {} ", division.getName(), idVariableName, task.getExecutionId(), new Long(id));


                }

            }

            if (divisionTask == null) {
                logger.error("Division task for division with id {} is null for process id {}",
                        division.getId(), processInstance.getId());
                return;
            }

            // Activation runs only for a task that is complete (the flow came back to it), not
            // runnable (createNewProcessInstance disables every task), or has no users; an already
            // active task is left unchanged.
            if (divisionTask.isComplete() ||
                    !divisionTask.getCanBeRun() ||
                    divisionTask.getAccessedUsers().isEmpty()) {
                // Re-entering a completed task marks it as declined and notifies before the flags
                // are reset to runnable and incomplete.
                if (divisionTask.isComplete()) {
                    divisionTask.setBeenDeclined(true);
                    DefaultService.getNotificationService().taskBeenDeclined(divisionTask);
                }
                divisionTask.setCanBeRun(true);
                divisionTask.setComplete(false);




                // Resets the Camunda-side notification flags; processNotificationDates sets
                // notificationSend back to true when the division defines no notification time.
                this.taskService.setVariable(task.getId(), "dueSend", false);
                this.taskService.setVariable(task.getId(), "notificationSend", false);

                // Order matters: dates first, then users, then delegations (which add the
                // delegates of the users just assigned), assignments and triggers, and only then
                // the save and the UI message.
                this.processNotificationDates(task, divisionTask);

                this.processUsers(processInstance, odgProcessInstance, task, divisionTask);
                this.processDelegations(divisionTask);

                this.processAssignments(divisionTask);

                this.activateTriggersIfExists(divisionTask);
                logger.debug("Task users are  {} ",
                        divisionTask.getAccessedUsers().stream().map(a -> "" + a).collect(Collectors.joining(", ")));


                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);

                sendUINotifications(divisionTask);

                // A multi-instance task writes its completion flag on its own execution so
                // parallel instances do not overwrite one process-wide value.
                if (!taskMultiinstance) {
                    this.runtimeService.setVariable(processInstance.getId(), this.getCompleteTag(divisionTask.getDivision()), false);
                } else {
                    this.runtimeService.setVariable(task.getExecutionId(), this.getCompleteTag(divisionTask.getDivision()), false);
                }

                this.processStartOfBlock(processInstance, task, division, divisionTask, taskMultiinstance);
                taskMovementLogger.debug("ODGTask in BpmnOdgProcessEngineSuccessfully started for task {} and level {} divisionTask id is {} ", task.getName(), level, divisionTask.getId());

                return;
            } else {
                logger.error("It is ok just go forward {} ", divisionTask);

                return;
            }
        } catch (OptimisticLockingException o) {
            System.out.println("Optimistic locking");

            taskMovementLogger.debug("Optimistic lock in Process instance in BpmnOdgProcessEngineSuccessfully started for task {} and level {}  ", task.getName(), level);

            this.taskService.createTaskQuery().taskId(task.getId()).list().forEach(fresh -> processNewTask(fresh, level + 1));
            return;
        } catch (Exception e) {
            taskMovementLogger.warn("Other exception in Process instance in BpmnOdgProcessEngineSuccessfully started for task {} and level {}  ", task.getName(), level);
            taskMovementLogger.warn("Exception", e);
            this.taskService.createTaskQuery().taskId(task.getId()).list().forEach(fresh -> processNewTask(fresh, level + 1));
            return;
        }


    }

    /**
     * Reads the Camunda assignee as a comma-separated list of numeric user ids; e.g. " 5, ,null,7"
     * adds users 5 and 7 unless blocked. Elements are handled in order, so a non-numeric entry
     * stops the rest while the users added before it stay.
     */
    public static void assignFieldUsersToDivisionTask(Task task, DivisionTask divisionTask) {
        try {
            if (task.getAssignee() != null) {
                Arrays.stream(task.getAssignee().split(","))
                        .filter(a -> a != null && !a.trim().isEmpty())
                        .map(a -> a.trim())
                        .filter(a -> !a.equals("null"))
                        .map(a -> Long.parseLong(a))
                        .map(a -> DefaultService.getFieldUserManagementService().getUser(a)).filter(a -> !a.isBlocked())
                        .forEach(a -> divisionTask.getAccessedUsers().add(a));

            }
        } catch (Exception e) {
            logger.error("Error during task assignation based on property ", e);
        }
    }

    /**
     * Marks the task runnable, sets the active flag and announces the activation; an engine without
     * channels (detached) announces nothing. affected_users lists user ids, each followed by ";",
     * e.g. "5;7;".
     */
    private void processStartOfBlock(org.camunda.bpm.engine.runtime.ProcessInstance processInstance, Task task, Division division, DivisionTask divisionTask, boolean taskMultiinstance) {
        // The Camunda activation flag is set after the task is marked runnable, so the process
        // variable and the DivisionTask agree before the message is sent.
        divisionTask.setCanBeRun(true);
        // The BPMN start date is set once and kept when a task is reactivated.
        if (divisionTask.getBpmnStartDate() == null) {
            divisionTask.setBpmnStartDate(new Date());
        }
        if (divisionTask.getCreationDate() != null && divisionTask.getProcess() != null && divisionTask.getProcess().getStartDate() != null) {
            // Если задача создана в пределах 10 с от старта процесса, дата создания обновляется
            if (Math.abs(divisionTask.getCreationDate().getTime() - divisionTask.getProcess().getStartDate().getTime()) < 10 * 1000) {
                // For example, a task created 3 s after the process start gets the current time,
                // while one created a day later keeps its original date.
                divisionTask.setCreationDate(new Date());
            }
        }
        if (!taskMultiinstance) {


            // Single-instance tasks flag activation on the process, multi-instance tasks on their
            // own execution, mirroring the completion flag set in processNewTask.
            this.runtimeService.setVariable(processInstance.getId(), this.getActiveTag(division), true);
        } else {

            this.runtimeService.setVariable(task.getExecutionId(), this.getActiveTag(division), true);
        }

        HashMap<String, Object> headers = new HashMap<>();
        StringBuilder affectedUsers = new StringBuilder();

        divisionTask.getAccessedUsers().forEach(fieldUser -> {
            affectedUsers.append(fieldUser.getId()).append(";");

        });
        headers.put("affected_users", affectedUsers.toString());
        if (this.taskActivatedChannel != null) {
            this.taskActivatedChannel.send(MessageBuilder.createMessage(divisionTask, new MessageHeaders(headers)));
            logger.debug("Send message to taskActivatedChannel");
        }
    }

    /**
     * Only for resource-selection divisions: the resource type's specified division gets a
     * completed DivisionTask in this process if it has none yet, and one resource installation
     * record per resource property of that division when the process has none for it.
     */
    private void processResourceSelectionBlock(ProcessInstance odgProcessInstance, DivisionTask divisionTask) {
        if (divisionTask.getDivision() != null &&
                divisionTask.getDivision().getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) {
            ResourceInstallation childResource = DefaultService.getResourceManagementService().findByChildProcessInstance(odgProcessInstance);

            if (childResource != null && childResource.getResourceType() != null && childResource.getResourceType().getSpecifiedDivision() != null) {
                Division specifiedDivision = childResource.getResourceType().getSpecifiedDivision();


                if (!odgProcessInstance.getTasks().stream().anyMatch(a -> specifiedDivision.equals(a.getDivision()))) {

                    DivisionTask specifiedDivisionTask = new DivisionTask();
                    specifiedDivisionTask.setComplete(true);
                    specifiedDivisionTask.setDivision(specifiedDivision);
                    specifiedDivisionTask.setProcess(odgProcessInstance);
                    DefaultService.getProcessManagementService().saveDivisionTask(specifiedDivisionTask);

                    odgProcessInstance.getTasks().add(specifiedDivisionTask);
                    DefaultService.getProcessManagementService().update(odgProcessInstance);

                }

                List<DivisionResourceInstallations> resourceInstallations = DefaultService.getProcessManagementService().
                        getProcessInstanceResourceInstallations(odgProcessInstance, specifiedDivision);
                if (resourceInstallations.isEmpty()) {
                    List<DivisionResourceProperties> resourceProperties = DefaultService.getDivisionManagementService().getResourceProperties(specifiedDivision);
                    resourceProperties.forEach(divisionResourceProperties -> {
                        DivisionResourceInstallations divisionResourceInstallations = new DivisionResourceInstallations();
                        divisionResourceInstallations.setDivision(specifiedDivision);
                        divisionResourceInstallations.setProcessInstance(odgProcessInstance);
                        divisionResourceInstallations.setDivisionResourceProperties(divisionResourceProperties);
                        DefaultService.getProcessManagementService().save(divisionResourceInstallations);

                    });
                }
            }
        }

    }

    /**
     * Deadline is midnight (system time zone) of the day that lies processTimeValue work days
     * after today, with null or 0 treated as 1; e.g. 3 gives addWorkDays(today, 3) at 00:00.
     * Errors are logged and leave any values set before them in place.
     */
    private void processNotificationDates(Task task, DivisionTask divisionTask) {
        try {
            LocalDateTime now = LocalDateTime.now();

            Long processTimeValue = divisionTask.getDivision().getProcessTimeValue();
            if (processTimeValue == null || processTimeValue == 0) {
                processTimeValue = 1L;
            }

            LocalDateTime taskFinish = LocalDateTime.of(WorkDateCalculator.addWorkDays(now.toLocalDate(),
                    processTimeValue.intValue()), LocalTime.of(0, 0));


            divisionTask.setDeadLine(Date.from(taskFinish.atZone(ZoneId.systemDefault()).toInstant()));


            // The notification value is passed to addWorkDays as a number of work days, giving a
            // midnight date the same way as the deadline; null or 0 means no notification date.
            Integer timeInHoursToNotifyWorker = divisionTask.getDivision().getTimeInHoursToNotifyWorker();

            LocalDateTime notificationDate;

            if (timeInHoursToNotifyWorker != null && timeInHoursToNotifyWorker != 0) {
                notificationDate = LocalDateTime.of(WorkDateCalculator.addWorkDays(
                        now.toLocalDate(), timeInHoursToNotifyWorker), LocalTime.of(0, 0));

            } else {
                notificationDate = null;
            }

            if (notificationDate != null) {
                divisionTask.setNotificationTime(Date.from(notificationDate.atZone(ZoneId.systemDefault()).toInstant()));
            } else {
                // Without a notification date the Camunda flag says the notice was already sent,
                // so no reminder goes out.
                this.taskService.setVariable(task.getId(), "notificationSend", true);
            }
        } catch (Exception e) {
            logger.error("Error during processing division task with id {} for division {} with id {}", divisionTask.getId(), divisionTask.getDivision().getName(), divisionTask.getDivision().getId(), e);
        }
    }

    /**
     * Sends the task to the "not complete" channel with the same affected_users header format; any
     * failure, including a missing channel in a detached engine, is only logged at debug level.
     */
    private void sendUINotifications(DivisionTask divisionTask) {
        try {
            HashMap<String, Object> headers = new HashMap<>();
            StringBuilder affectedUsers = new StringBuilder();

            divisionTask.getAccessedUsers().forEach(user -> {
                affectedUsers.append(user.getId()).append(";");

            });
            headers.put("affected_users", affectedUsers.toString());
            this.taskUncompleteChannel.send(MessageBuilder.createMessage(divisionTask, new MessageHeaders(headers)));
        } catch (Exception e) {
            logger.debug("Exception during message send", e);
        }
    }

    /**
     * Resolves the assignee directive and adds users to the task; users are only added
     * (setUpFieldUser skips duplicates), never removed. The directive comes from the task
     * description by key, then by name, and a non-empty assignation property of the division
     * overrides both.
     */
    public void processUsers(org.camunda.bpm.engine.runtime.ProcessInstance processInstance, ProcessInstance
            odgProcessInstance, Task task, DivisionTask divisionTask) {
        // With no Camunda task the directive stays "", which matches no branch below, so only the
        // assignation history step runs.
        String assignee = "";
        if (task != null) {
            assignee = this.taskToDescriptionMap.get(task.getTaskDefinitionKey());
            if (divisionTask.getBpmnStartDate() == null) {
                divisionTask.setBpmnStartDate(new Date());
            }
            if (assignee == null) {
                assignee = this.taskToDescriptionMap.get(task.getName());
            }
        }
        String assignationProperty = divisionTask.getDivision().getAssignationProperty();

        if (assignationProperty != null && !assignationProperty.isEmpty()) {
            assignee = assignationProperty;
        }


        String processInstanceId = processInstance.getProcessInstanceId();

        if (assignee == null) {
            logger.warn(String.format(
                    "Пустое назначение для задачи %s с id %s из процесса %s c id %s процесс Camunda: %s",
                    divisionTask, divisionTask.getId(), odgProcessInstance, odgProcessInstance.getId(), processInstance));
        } else if (assignee.equals("$creator")) {
            // $creator assigns the field user behind the process creator.
            FieldUser fieldUser = odgProcessInstance.getProcessCreator().getAccessedUser();
            setUpFieldUser(divisionTask, fieldUser);
        } else if (assignee.equals("$creator_boss")) {
            // $creator_boss assigns every boss of the creator; with no boss found the creator is
            // assigned instead.
            FieldUser fieldUser = odgProcessInstance.getProcessCreator().getAccessedUser();
            List<MasterUser> masterUsers = DefaultService.getMasterUserManagementService().
                    getFieldUserBoss(fieldUser);
            if (!masterUsers.isEmpty()) {
                masterUsers.forEach(user -> setUpFieldUser(divisionTask, user.getAccessedUser()));
            } else {

                setUpFieldUser(divisionTask, fieldUser);

            }
        } else if (assignee.startsWith("$parameter_based_user_assignation")) {

            // The text after the prefix is the assignment definition; each name it yields is
            // resolved as a numeric master user id first and as a user name otherwise
            // (setupUserFromNames).
            String parameternam = "$parameter_based_user_assignation";

            assignee = assignee.substring(parameternam.length(), assignee.length());

            Function<String, Void> userFromName = (String s1) -> {
                setupUserFromNames(divisionTask, s1);
                return null;
            };
            this.processMultiassignment(assignee, parameternam, userFromName, processInstanceId);

        } else if (assignee.startsWith("$parameter_based_role_assignation")) {

            // Role assignment adds unblocked master users whose main role or one of whose
            // sub-roles has the given name; the HashSet keeps a user who matches both ways once.
            assignee = assignee.substring("$parameter_based_role_assignation".length(), assignee.length());
            List<MasterUserRole> roles = DefaultService.getMasterUserManagementService().getMasterUserRoles();
            List<MasterUser> users = DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(a -> !a.isBlocked()).collect(Collectors.toList());


            this.processMultiassignment(assignee, "$parameter_based_role_assignation", (String s1) -> {
                MasterUserRole mrole = roles.stream().filter(role ->
                        role.getName().equals(s1)).findFirst().orElse(null);
                List<MasterUser> roleusers = users.stream().filter(masterUser -> masterUser.getRole() != null)
                        .filter(masterUser -> masterUser.getRole().
                                equals(mrole)).collect(Collectors.toList());
                List<MasterUser> subRoleUsers =
                        users.stream().filter(masterUser -> masterUser.getUserSubRolesList().contains(mrole)).collect(Collectors.toList());

                Set<MasterUser> resultList = new HashSet<>(roleusers);

                resultList.addAll(subRoleUsers);

                resultList.forEach(masterUser -> {
                    setUpFieldUser(divisionTask, masterUser.getAccessedUser());
                });
                return null;
            }, processInstanceId);

        } else if (assignee.startsWith("$parameter_based_formula_role_assignation")) {

            // Formula role assignment: each entry taken from the definition is evaluated by a
            // RoleChecker built over the unblocked users and the roles keyed by name, which adds
            // matching users to the task.
            String basedFormulaRoleAssignation = "$parameter_based_formula_role_assignation";

            if (assignee.startsWith(basedFormulaRoleAssignation)) {

                assignee = assignee.substring(basedFormulaRoleAssignation.length(), assignee.length());
                List<MasterUserRole> roles = DefaultService.getMasterUserManagementService().getMasterUserRoles();
                List<MasterUser> users = DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(a -> !a.isBlocked()).collect(Collectors.toList());


                String jsonString = assignee.replaceFirst(basedFormulaRoleAssignation, "");
                BpmTaskAssignmentProperties properties = BpmTaskAssignmentProperties.read(jsonString);

                if (properties != null) {
                    String parameterVariable = null;
                    boolean noParamter = false;


                    // No parameter name, the text "null", or an unset variable all select the
                    // fallback below, which uses the first user list in the definition.
                    if (properties.getParameterName() == null || properties.getParameterName().equals("null")) {
                        noParamter = true;
                    } else if (this.runtimeService.getVariable(processInstanceId, properties.getParameterName()) == null) {
                        noParamter = true;
                    } else {
                        try {
                            parameterVariable = this.runtimeService.getVariable(processInstanceId, properties.getParameterName()).toString();
                        } catch (NullValueException | NullPointerException nu) {
                            logger.error("Null value exception during parameter user multiassignment", nu);
                            logger.error("In odgProcess instance {} in division task {} id division {} ", odgProcessInstance.getId(), divisionTask.getId(), divisionTask.getDivision().getName());
                        }


                    }

                    if (noParamter) {
                        List<String> value = properties.getValueToUsersMap().values().stream().findFirst().orElse(null);
                        if (value != null) {
                            for (String s : value) {


                                HashMap<String, MasterUserRole> stringRoles = new HashMap<>();
                                HashSet<MasterUser> masterUsers = new HashSet<>(users);
                                roles.forEach(role -> {
                                    stringRoles.put(role.getName(), role);

                                });
                                RoleChecker roleChecker = new RoleChecker(masterUsers, stringRoles, divisionTask);
                                roleChecker.run(s);


                            }
                        }


                    } else {
                        // The variable may hold several values separated by ";", e.g. "A;B"
                        // applies the lists for A and then for B; values without an entry are
                        // skipped.
                        for (String parameterValue : parameterVariable.split(";")) {

                            List<String> value = properties.getValueToUsersMap().get(parameterValue);
                            if (value != null) {
                                for (String s : value) {


                                    HashMap<String, MasterUserRole> stringRoles = new HashMap<>();
                                    HashSet<MasterUser> masterUsers = new HashSet<>(users);
                                    roles.forEach(role -> {
                                        stringRoles.put(role.getName(), role);

                                    });
                                    RoleChecker roleChecker = new RoleChecker(masterUsers, stringRoles, divisionTask);
                                    roleChecker.run(s);
                                }
                            }
                        }
                    }
                }
            }
        } else if (assignee.startsWith("$parameter_based_owner_user_assignation")) {

            // Owner assignment matches unblocked master users by id string or nickname and adds
            // them to the process owners, saving the process once per match.
            assignee = assignee.substring("$parameter_based_owner_user_assignation".length(), assignee.length());
            List<MasterUserRole> roles = DefaultService.getMasterUserManagementService().getMasterUserRoles();
            List<MasterUser> users = DefaultService.getMasterUserManagementService().getMasterUsers();


            this.processMultiassignment(assignee, "$parameter_based_owner_user_assignation", (String s1) -> {
                users.stream().filter(a -> !a.isBlocked()).filter(us -> String.valueOf(us.getId()).equals(s1) || s1.equals(us.getNickName())).forEach(
                        masterUser -> setUpOwnerUser(divisionTask, masterUser)
                );
                return null;
            }, processInstanceId);

        } else if (assignee.startsWith("$parameter_based_owner_role_assignation")) {

            // Owner role assignment first clears the owner set, so the owners are replaced, and
            // matches by main role only.
            assignee = assignee.substring("$parameter_based_owner_role_assignation".length(), assignee.length());
            List<MasterUserRole> roles = DefaultService.getMasterUserManagementService().getMasterUserRoles();
            List<MasterUser> users = DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(a -> !a.isBlocked()).collect(Collectors.toList());
            divisionTask.getProcess().getOwners().clear();




            this.processMultiassignment(assignee, "$parameter_based_role_assignation", (String s1) -> {
                MasterUserRole mrole = roles.stream().filter(role ->
                        role.getName().equals(s1)).findFirst().orElse(null);
                List<MasterUser> roleusers = users.stream().filter(masterUser -> masterUser.getRole() != null)
                        .filter(masterUser -> masterUser.getRole().
                                equals(mrole)).collect(Collectors.toList());

                roleusers.forEach(masterUser ->
                        setUpOwnerUser(divisionTask, masterUser)
                );
                return null;
            }, processInstanceId);

        } else if (assignee.startsWith("$same")) {

            // $same DIVISION_ID,DIVISION_ID,DIVISION_ID
            List<String> ids = splitAssigneeValue(assignee);
            // For "$same division_12,division_15" the first element "$same division_12" split on
            // "_" gives 12; the child-process and CAPA-plan searches below try every listed id in
            // order.
            Long sameDivisionId = Long.valueOf(ids.get(0).split("_")[1]);


            DivisionTask sourceDivisionTask;

            // Multi-instance: the execution-local id written at creation wins; otherwise the
            // nearest id in the execution tree is used (getGraphDivsionTask), which is always
            // computed and logged.
            if (this.useMultiinstanceTasks && isTaskMultiinstance(processInstance, task)) {

                String idVariableName = "id_of_division_task" + sameDivisionId;
                logger.warn("Trying to find parameter {} in execution {} ", idVariableName, task.getExecutionId());
                logger.warn("Multiinstance assignment trying to find variable with id {} ", idVariableName);
                Object variable = this.runtimeService.getVariableLocal(task.getExecutionId(), idVariableName);
                Long idOfDivisionTask;
                if (variable != null) {


                    idOfDivisionTask = Long.parseLong(variable.toString());

                } else {
                    idOfDivisionTask = null;
                }
                DivisionTask graphTask = getGraphDivsionTask(odgProcessInstance, task, processInstanceId, sameDivisionId, idVariableName);
                if (graphTask != null) {

                    logger.warn(" {} Graph task if is {} ", divisionTask.getDivision().getName(), graphTask.getId());
                }
                if (idOfDivisionTask == null) {
                    logger.warn("do not have id {} for division task  for division for assignment", sameDivisionId);

                    sourceDivisionTask = graphTask;

                } else {
                    logger.warn(" {} found id {} for division task {} for division for assignment", divisionTask.getDivision().getName(), sameDivisionId, idOfDivisionTask);
                    sourceDivisionTask = DefaultService.getProcessManagementService().getDivisionTask(idOfDivisionTask);


                }
            } else {
                // Single-instance search order: this process, then child processes, then the
                // source process of a surrogate CAPA plan; the parent process is tried afterwards
                // for either case.
                sourceDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(sameDivisionId), odgProcessInstance).stream().findAny().orElse(null);
                if (sourceDivisionTask == null) {

                    ids = splitAssigneeValue(assignee);


                    sourceDivisionTask = searchDivisionTaskInChildProcess(odgProcessInstance, ids);

                    if (sourceDivisionTask == null) {
                        // Any exception from the CAPA-plan search leaves the source empty and the
                        // search goes on to the parent process.
                        try {

                        sourceDivisionTask = searchDivisionInProcessInstancesFromSurrogateCapaPlan(divisionTask, ids);
                    }catch (Exception e1){
                        //seems no such type of process and divisions

                    }
                    }




                }

            }
            // The parent process is searched only for the first listed division id.
            if (sourceDivisionTask == null && odgProcessInstance.getHasParent()) {
                // ищем задачу в родительском процессе
                ProcessInstance parentProcessInstance = DefaultService.getProcessManagementService().getParent(odgProcessInstance);
                if (parentProcessInstance != null) {
                    sourceDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(sameDivisionId), parentProcessInstance).stream().findAny().orElse(null);

                }
            }

            if (sourceDivisionTask == null) {
                ProcessInstance process = divisionTask.getProcess();
                long odgProcessId = divisionTask.getProcess().getId();
                logger.error(String.format("Ошибка назначения для задачи: %s c id: %s из процесса %s c id %s",
                        divisionTask,
                        divisionTask.getId(),
                        process.toString(),
                        odgProcessId));

            } else {

                // A source task without users leads to a support notice, unless the source
                // division carries the ignore-no-assignment tag; the current task then gets no
                // users from this directive.
                if(sourceDivisionTask.getAccessedUsers().isEmpty()){
                    String message ="Задаче не назначены исполнители";
                    if(!sourceDivisionTask.getDivision().getTags().contains(DivisionTags.IGNORE_NO_ASSIGNMENT.getValue())) {
                        DefaultService.getNotificationService().notifySupport(message, sourceDivisionTask,sourceDivisionTask.getProcess());
                    }
                }else {
                    sourceDivisionTask.getAccessedUsers().forEach(fieldUser1 -> setUpFieldUser(divisionTask, fieldUser1));
                }
            }

        } else if (assignee.startsWith("$user_parameter_")) {
            // "$user_parameter_31" gives point 31; the process's answer to that point has a
            // placeholder DivisionTask holding the users chosen in it.
            String parameterNumber = assignee.replaceAll("\\$user_parameter_", "").trim();
            logger.debug("Set with user parameter {} ", assignee);

            try {
                Long pointId = Long.parseLong(parameterNumber);
                Point point = DefaultService.getPointManagementService().getPointById(pointId);

                DesktopSweepPointV2 desktopSweepPointV2 = (DesktopSweepPointV2) odgProcessInstance.getPoints().stream()
                        .filter(a -> point.equals(a.getParentPoint())).findFirst().orElse(null);

                DivisionTask assignation = DefaultService.getProcessManagementService().getPlaceHolderForPointUsers(desktopSweepPointV2, null);
                if (assignation != null) {
                    if (!assignation.getAccessedUsers().isEmpty()) {

                        logger.debug("User based Assignation not empty");

                        for (FieldUser fieldUser : assignation.getAccessedUsers()) {
                            logger.debug("Values are {} ", fieldUser);
                        }

                        if (useMultiinstanceTasks && isTaskMultiinstance(processInstance, task)) {
                            // выбирается первый по имени пользователь, ещё не назначенный в этом обходе
                            try {
                                // Multi-instance hand-out under multiuserSet: users sorted by
                                // name, first one not yet handed out in this turn (by
                                // DivisionProcessUserWrapper equality) wins. E.g. users "a" and
                                // "b": the first instance gets "a", the second "b", and a third
                                // falls back to the set's first user.
                                multiuserSet.acquire();
                               DivisionProcessUserWrapper current=  assignation.getAccessedUsers().stream().filter(a->a!=null&&a.getName()!=null).sorted((a,b)->a.getName().compareTo(b.getName())).
                                        map(a -> new DivisionProcessUserWrapper(divisionTask.getDivision(), a, odgProcessInstance, new Date())).
                                        filter(a -> !thisTurnMultiinstanceAlreadySetUsers.contains((a))).
                                        findFirst().
                                        orElse(null);

                                if (current != null) {
                                    divisionTask.getAccessedUsers().add(current.getFieldUser());
                                    logger.debug("Add user {} ", current.getFieldUser());


                                } else {
                                    FieldUser firstUser = assignation.getAccessedUsers().stream().findFirst().orElse(null);
                                    divisionTask.getAccessedUsers().add(firstUser);
                                    logger.debug("Add user {} ", firstUser);
                                }
                                thisTurnMultiinstanceAlreadySetUsers.add(current);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            } finally {
                                multiuserSet.release();
                            }
                        } else {

                            // Single-instance tasks receive every selected user not already
                            // present.
                            ArrayList<FieldUser> fieldUsers = new ArrayList<>(assignation.getAccessedUsers());
                            fieldUsers.removeAll(divisionTask.getAccessedUsers());
                            divisionTask.getAccessedUsers().addAll(fieldUsers);

                            logger.debug("Set all to task");
                        }

                    } else {
                        logger.debug("User based Assignation is empty");
                    }
                }
            } catch (Exception e1) {
                logger.error("Error during parameter obtaining {} ", e1);
            }
        }
        // History is written on the first assignment, and later only when the user count differs
        // from that of the last entry's task; swapping one user for another at the same count
        // writes nothing.
        try {


            List<DivisionTaskAssignationHistory> aList = DefaultService.getProcessManagementService().findAssignationHistoryForDivision(divisionTask);
            if (aList.isEmpty()) {
                DefaultService.getProcessManagementService().addAssignationHistoryForDivisionTask(divisionTask);
            } else {

                DivisionTaskAssignationHistory lastAssignationHistory =
                        DefaultService.getProcessManagementService().findLastAssignationHistory(divisionTask);
                if (divisionTask.getAccessedUsers().size() != lastAssignationHistory.getDivisionTask().getAccessedUsers().size()) {
                    DefaultService.getProcessManagementService().
                            addAssignationHistoryForDivisionTask(divisionTask);

                }

            }
        } catch (Exception e1) {
            logger.error("Error during parameter obtaining {} ", e1);

        }
    }

    /**
     * Splits on commas without trimming; Arrays.asList returns a fixed-size list, so callers
     * cannot add or remove elements.
     */
    public List<String> splitAssigneeValue(String string) {
        String[] result = string.split(",");
        List<String> ids = Arrays.asList(result);
        return ids;
    }

    /**
     * Searches the source process of the surrogate CAPA plan; each id such as "division_15" is
     * tried in order and the first division with a task wins.
     */
    public DivisionTask searchDivisionInProcessInstancesFromSurrogateCapaPlan(DivisionTask divisionTask2, List<String> ids) {
        DivisionTask divisionTask=null;
        ProcessInstance processInstance = divisionTask2.getProcess();
        SurrogateCapaPlanAdapter surrogate = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);


        for (String idFromList : ids) {
            long id = Long.parseLong(idFromList.split("_")[1]);

            divisionTask = surrogate.getSourceProcessInstance().getTasks().stream().filter(
                            divisionTask1 -> divisionTask1.getDivision().getId().equals(id)).
                    findAny().orElse(null);
            if (divisionTask != null) {
                break;
            }

        }
        return divisionTask;
    }

    /**
     * For each id in order, every child process is checked; the first hit ends both loops.
     */
    public DivisionTask searchDivisionTaskInChildProcess(ProcessInstance parentProcess, List<String> ids) {
        DivisionTask divisionTask = null;
        List<ProcessInstance> childInstances = parentProcess.getChildInstances();


        for (String idFromList : ids) {
            long id = Long.parseLong(idFromList.split("_")[1]);
            for (ProcessInstance childInstance : childInstances) {
                divisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(id), childInstance).stream().findAny().orElse(null);
                if (divisionTask != null) {

                    break;
                }
            }
            if (divisionTask != null) {
                break;
            }

        }
        return divisionTask;
    }

    /**
     * One permit guarding thisTurnMultiinstanceAlreadySetUsers during the multi-instance user
     * hand-out.
     */
    Semaphore multiuserSet = new Semaphore(1);

    // ищет задачу по ближайшему в графе исполнений значению переменной idVariableName
    @Nullable
    private DivisionTask getGraphDivsionTask(ProcessInstance odgProcessInstance, Task task, String processInstanceId, Long sameDivisionId, String idVariableName) {


        // Builds a tree of all executions of the Camunda instance from their parent ids, reads
        // each one's local id variable, then lets CamundaNode.recalculateDistance set distances
        // starting at the task's execution; the smallest distance that holds a value wins.
        Map<String, CamundaNode> executionsNodes = new HashMap<>();
        // These tasks are only logged; the result does not depend on them.
        List<TaskEntity> tasks = this.taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey("division_" + sameDivisionId).list().stream().
                filter(a -> (a instanceof TaskEntity)).
                map(a -> (TaskEntity) a).collect(Collectors.toList());
        logger.warn("Possible tasks");
        for (TaskEntity taskEntity : tasks) {
            logger.warn("+++++" + taskEntity.getExecutionId());
        }


        List<ExecutionEntity> executions = runtimeService.createExecutionQuery().processInstanceId(processInstanceId).list().stream().
                filter(a -> (a instanceof ExecutionEntity)).
                map(a -> (ExecutionEntity) a).collect(Collectors.toList());

        for (ExecutionEntity executionEntity : executions) {
            executionsNodes.put(executionEntity.getId(),
                    new CamundaNode(executionEntity.getId(), executionEntity.getParentId()));
        }

        for (ExecutionEntity executionEntity : executions) {
            String parentId = executionEntity.getParentId();
            if (parentId != null) {
                // Each parent is looked up in the map built above from the same query, linking
                // children to their parent node.
                executionsNodes.get(parentId).childExecutions.add(executionEntity.getId());
            }

        }
        executionsNodes.values().forEach(a -> {
            Object variable = this.runtimeService.getVariableLocal(a.executionId, idVariableName);
            if (variable != null) {
                a.value = variable.toString();
            }
        });
        CamundaNode camundaNode = executionsNodes.get(task.getExecutionId());
        CamundaNode.recalculateDistance(executionsNodes, camundaNode);

        CamundaNode nearestNode = executionsNodes.values().stream().filter(a -> a.value != null).sorted((a, b) -> {
            return a.distance - b.distance;
        }).findFirst().orElse(null);


        DivisionTask sourceDivisionTask;
        if (nearestNode != null) {
            sourceDivisionTask = DefaultService.getProcessManagementService().getDivisionTask(Long.parseLong(nearestNode.value));


            logger.warn("Found camunda node with id {} ", nearestNode.value);
        } else {
            logger.warn("Not Found camunda node with id {} ", nearestNode);

            // Without any node holding an id, the fallback is the most recently closed
            // DivisionTask of that division; tasks without a close time are ignored.
            sourceDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(sameDivisionId), odgProcessInstance).stream().filter(a -> a.getCloseTime() != null).sorted((a, b) -> b.getCloseTime().compareTo(a.getCloseTime())).findFirst().orElse(null);

        }
        return sourceDivisionTask;
    }


    /**
     * Saves the process after every single owner added.
     */
    private void setUpOwnerUser(DivisionTask divisionTask, MasterUser accessedUser) {
        ProcessInstance process = divisionTask.getProcess();
        process.getOwners().add(accessedUser);
        DefaultService.getProcessManagementService().update(process);

    }


    /**
     * Pushes a completed DivisionTask back to Camunda. It returns early when the task is
     * incomplete, the process is not running, no Camunda instance or active task exists, or no
     * execution matches a multi-instance pseudoname; an optimistic-locking conflict makes it call
     * itself again.
     */
    public void performNewElementToCamunda(DivisionTask divisionTask) {
        try {
            taskMovementLogger.debug("New division task element to BpmnOdgProcessEnginde {} ", divisionTask.getDivision());

            if (!divisionTask.isComplete()) {

                taskMovementLogger.debug("division task element is not complete to BpmnOdgProcessEnginde {} ", divisionTask.getDivision());

                return;
            }
            taskMovementLogger.debug("division task element is complete to BpmnOdgProcessEnginde {} ", divisionTask.getDivision());
            logger.debug("Perform complete for {} ", divisionTask);

            ProcessInstance odgProcessInstance = divisionTask.getProcess();


            if (odgProcessInstance.getState() != ProcessState.RUN) {

                taskMovementLogger.warn("Process instance not run stop task complete BpmnOdgProcessEnginde {} ", divisionTask.getDivision());

                return;
            }

            // The first Camunda instance with the process id as business key is used.
            org.camunda.bpm.engine.runtime.ProcessInstance processInstance = this.runtimeService.createProcessInstanceQuery().processInstanceBusinessKey("" + odgProcessInstance.getId()).list().stream().findFirst().orElse(null);
            if (processInstance == null) {
                taskMovementLogger.warn("No camunda process instance for task {} and key {} BpmnOdgProcessEnginde", divisionTask.getDivision(), odgProcessInstance.getId());

                return;
            }
            this.odgProcessInstanceKeyToBpmInstanceKey.put(Long.toString(odgProcessInstance.getId()), processInstance.getId());

            Division division = divisionTask.getDivision();
            String definitionKey = "division_" + division.getId();
            List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getId()).taskDefinitionKey(definitionKey).active().list();
            String pseudo = divisionTask.getPseudoname();
            if (tasks.isEmpty()) {
                taskMovementLogger.warn("No camunda tasks instance for task {} and key {} BpmnOdgProcessEnginde", divisionTask.getDivision(), odgProcessInstance.getId());

                return;
            }


            // All tasks share one definition key, so the first one decides whether the division is
            // multi-instance.
            boolean taskMultiinstance = isTaskMultiinstance(processInstance, tasks.get(0));


            Task task;
            if (taskMultiinstance) {


                // Matches the execution id stored as pseudoname when the DivisionTask was created
                // in processNewTask.
                task = tasks.stream().filter(t -> t.getExecutionId().equals(pseudo)).findFirst().orElse(null);
            } else {
                task = tasks.get(0);
            }
            if (task == null) {

                taskMovementLogger.warn("Camunda task is null instance for task {} and key {} and pseudo {} BpmnOdgProcessEnginde", divisionTask.getDivision(), odgProcessInstance.getId(), divisionTask.getPseudoname());

                return;
            }

            DefaultService.getProcessManagementService()
                    .findDivisionTaskByDivisionAndProcessInstance(division, odgProcessInstance);

            if (!divisionTask.isComplete()) {
                this.doubleCheckNotifiedTasks.remove(divisionTask);
            }


            Division divisionTaskDivision = divisionTask.getDivision();
            if (divisionTask.isComplete()) {
                HashMap<String, Object> headers = new HashMap<>();
                StringBuilder affectedUsers = new StringBuilder();

                divisionTask.getAccessedUsers().forEach(user -> {
                    affectedUsers.append(user.getId()).append(";");

                });
                headers.put("affected_users", affectedUsers.toString());
                // The completion message goes out on every call for a complete task, even when the
                // Camunda completion still waits for the second check. A detached engine has no
                // channel and sends nothing.
                if (this.taskCompleteChannel != null) {
                    // affected_users lists the assigned user ids, each followed by ";", e.g.
                    // "5;7;".
                    this.taskCompleteChannel.send(MessageBuilder.createMessage(divisionTask, new MessageHeaders(headers)));
                }
                // When a second check is required and not done, the notice and the confirmation
                // message are sent once, then the task is remembered so later calls do not repeat
                // them.
                if (divisionTaskDivision.getDoubleCheckIsObligatory() && !divisionTask.isFullyChecked() && !this.doubleCheckNotifiedTasks.contains(divisionTask)) {

                    DefaultService.getNotificationService().taskNeedSecondCheck(divisionTask);
                    this.generateMessageAndSendToQueue(divisionTask);

                    this.doubleCheckNotifiedTasks.add(divisionTask);


                }

            }

            // && binds tighter than ||, so completion happens for a complete task that either
            // needs no second check or is fully checked.
            if (divisionTask.isComplete() && !divisionTaskDivision.getDoubleCheckIsObligatory() || divisionTask.isComplete() && divisionTask.isFullyChecked()) {

                processCompleteTask(
                        processInstance, odgProcessInstance, task, divisionTask, taskMultiinstance);
            }
            taskMovementLogger.debug("Division task {} processed", divisionTask.getDivision());

        } catch (OptimisticLockingException o) {
            logger.debug("Optimistic lock for division task {} -> retry", divisionTask.getDivision());
            this.performNewElementToCamunda(divisionTask);
        }

    }


    /**
     * Sets a process variable on the CAPA process's Camunda instance so its BPMN can react;
     * nothing happens when that process has no Camunda instance.
     */
    public void proceedCapaPlanAsComplete(CapaPlan capaPlan) {
        org.camunda.bpm.engine.runtime.ProcessInstance processInstance = this.runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(Long.toString(capaPlan.getCapaProcessInstance().getId())).singleResult();
        if (processInstance != null) {
            this.runtimeService.setVariable(processInstance.getId(), "capa_finished", true);
        }

    }

    /**
     * Variables are written and the completion flag set before the Camunda task completes, because
     * completing lets the engine continue and evaluate those values right away.
     */
    private void processCompleteTask(org.camunda.bpm.engine.runtime.ProcessInstance processInstance, ProcessInstance
            odgProcessInstance, Task task, DivisionTask divisionTask, boolean taskMultiinstance) {
        doubleCheckNotifiedTasks.remove(divisionTask);
        processParametersToEngine(processInstance, divisionTask, task);

        if (!taskMultiinstance) {
            this.runtimeService.setVariable(processInstance.getId(), this.getCompleteTag(divisionTask.getDivision()), true);

        }

        this.completeTaskWithUsers(task, divisionTask);
        DefaultService.getNotificationService().taskEnds(divisionTask);
    }

    /**
     * Both branches give the Camunda process instance id (the task was queried within that
     * instance), so results are written as process-wide variables even for multi-instance tasks.
     */
    private void processParametersToEngine(org.camunda.bpm.engine.runtime.ProcessInstance processInstance, DivisionTask
            divisionTask, Task task) {
        String id;
        if (!isTaskMultiinstance(processInstance, task)) {
            id = processInstance.getId();
        } else {
            id = task.getProcessInstanceId();
        }

        List<DesktopSweepPointV2> taskResults;

        // Mirror divisions copy every point answer of the process instead of their own results.
        if (divisionTask.getDivision().getDivisionType() == DivisionType.MIRROR) {
            taskResults = new ArrayList<>(divisionTask.getProcess().getPoints());
        } else {
            taskResults = divisionTask.getTaskResults();
        }


        // Sorted newest fix date first, so when two results share a parent point the
        // earliest-fixed one is written last and its value remains.
        taskResults.stream().sorted(((a, b) -> b.getFixDate().compareTo(a.getFixDate()))).forEach(result -> {
            Point parentPoint = result.getParentPoint();

            // Each answer becomes a variable "parameter_<pointId>", the form getPointByParameterId
            // reads back; a flag without a value is written as false.
            if (parentPoint.getPointType().equals(PointType.FLAG)) {

                Boolean flagValue = result.getFlagValue();
                this.runtimeService.setVariable(id,
                        "parameter_" + parentPoint.getId(), flagValue == null ? false : flagValue);

            } else if (parentPoint.getPointType().equals(PointType.SINGLE_SELECTION)) {

                // Only the first selected option is written; with no selection no variable is
                // written.
                if (!result.getSelectedParameters().isEmpty()) {
                    ParameterStringParameters selectedParameter = result.getSelectedParameters().stream().findFirst().orElse(null);
                    String valueToSet;
                    if (selectedParameter == null) {
                        valueToSet = "null";
                    } else {
                        valueToSet = selectedParameter.toString();
                    }
                    this.runtimeService.setVariable(id,
                            "parameter_" + parentPoint.getId(), valueToSet);
                }

            } else if (parentPoint.getPointType().equals(PointType.MULTIPLE_SELECTION)) {

                // Options are joined with ";", e.g. options a and b give "a;b", the same separator
                // the parameter-based assignment splits on.
                StringBuilder stringBuilder = new StringBuilder();
                ArrayList<ParameterStringParameters> parameterStringParameters = new ArrayList<>(
                        result.getSelectedParameters());

                for (int i = 0; i < parameterStringParameters.size(); i++) {

                    if (i != 0) {
                        stringBuilder.append(";");
                    }
                    stringBuilder.append(parameterStringParameters.get(i));
                }

                this.runtimeService.setVariable(id,
                        "parameter_" + parentPoint.getId(), stringBuilder.toString());

            } else if (parentPoint.getPointType().equals(PointType.FLOAT)) {

                // A missing number counts as 0; precision above 0 writes a Double, precision 0
                // writes a truncated long (2.9 gives 2), and a negative precision writes nothing.
                Double doubleValue = result.getDoubleValue();

                if (doubleValue == null) {
                    doubleValue = 0D;
                }

                if (parentPoint.getPrecision() > 0) {
                    this.runtimeService.setVariable(id, "parameter_" +
                            parentPoint.getId(), doubleValue);
                } else if (parentPoint.getPrecision() == 0) {
                    this.runtimeService.setVariable(id, "parameter_" +
                            parentPoint.getId(), doubleValue.longValue());
                }

            } else if (parentPoint.getPointType().equals(PointType.DATE) ||
                    parentPoint.getPointType().equals(PointType.DATE_ONLY)
            ) {

                // Dates are written in UTC; DATE_ONLY fixes the time part to 00:00 in the pattern,
                // and a missing date writes nothing.
                TimeZone tz = TimeZone.getTimeZone("UTC");
                String pattern = "yyyy-MM-dd'T'HH:mm'Z'";

                if (parentPoint.getPointType().equals(PointType.DATE_ONLY)) {
                    pattern = "yyyy-MM-dd'T'00:00'Z'";
                }
                DateFormat df = new SimpleDateFormat(pattern);
                df.setTimeZone(tz);

                if (result.getDateValue() != null) {
                    this.runtimeService.setVariable(id, "parameter_" +
                            parentPoint.getId(), df.format(result.getDateValue()));
                }
            } else if (parentPoint.getPointType() == PointType.USER_SELECTION) {

                // A user-selection answer is written as the number of users chosen, taken from its
                // placeholder task.
                try {
                    DivisionTask taskForUsers = DefaultService.getProcessManagementService().getPlaceHolderForPointUsers(result, null);
                    if (taskForUsers != null) {
                        this.runtimeService.setVariable(id, "parameter_" +
                                parentPoint.getId(), taskForUsers.getAccessedUsers().size());
                    }
                } catch (Exception e) {
                    logger.error("Error during set nubmber of external users ", e);
                }
            } else if (parentPoint.getPointType() == PointType.DAYS_FROM_CURRENT_DATE) {
                // The free parameter is parsed as an integer; a non-numeric value throws out of
                // this method.
                this.runtimeService.setVariable(id, "parameter_" +
                        parentPoint.getId(), Integer.valueOf(result.getSelectedFreeParameter()));
            }
            // Tagged points copy their text into the process batch number; text longer than 255
            // characters is cut to its first 254.
            if (parentPoint != null && parentPoint.getTags() != null && parentPoint.getTags().contains("set_batch_number_value_x")) {
                String stringValueRepresentation = result.getStringValueRepresentation();
                if (stringValueRepresentation != null) {
                    ProcessInstance process = divisionTask.getProcess();
                    if (stringValueRepresentation.length() > 255) {
                        stringValueRepresentation = stringValueRepresentation.substring(0, 254);
                    }
                    process.setBatchNumber(stringValueRepresentation);
                    DefaultService.getProcessManagementService().update(process);
                }
            }
            // Same rule for the process's additional description, saved immediately for each
            // tagged point.
            if (parentPoint != null && parentPoint.getTags() != null && parentPoint.getTags().contains("set_process_instance_description_value_x")) {
                String stringValueRepresentation = result.getStringValueRepresentation();
                if (stringValueRepresentation != null) {
                    ProcessInstance process = divisionTask.getProcess();
                    if (stringValueRepresentation.length() > 255) {
                        stringValueRepresentation = stringValueRepresentation.substring(0, 254);
                    }
                    process.setAdditionalDescription(stringValueRepresentation);
                    DefaultService.getProcessManagementService().update(process);
                }
            }

        });
    }

    /**
     * Starts the background loop on a new thread: every round of about 500 ms it writes the
     * current time to a fixed status file and stops all queued processes. The loop ends when run
     * is cleared.
     */
    public void runUpdateRoutine() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (BpmnOdgProcessEngine.this.run) {
                    try {
                            // Overwrites the status file with a timestamp each round; a missing
                            // directory is only logged and the round continues.
                            try (PrintWriter printWriter = new PrintWriter(
                                    new File("/srv/assist/bpm.sock"))) {

                                printWriter.print(new Date().toLocaleString());


                            } catch (FileNotFoundException e) {
                                logger.error("Error during element performing", e);

                            }

                        long roundStart = new Date().getTime();
                        {
                            // Each polled process is stopped once; a failure is logged and the
                            // process is not queued again.
                            while (!processInstancesToStop.isEmpty()) {
                                ProcessInstance processInstance = null;
                                try {

                                    processInstance = processInstancesToStop.poll();
                                    stopProcessInstance(processInstance);
                                    processInstancesToStop.remove(processInstance);
                                } catch (Exception e) {
                                    logger.debug("Exception during stop process instance {} ", processInstance);

                                }


                            }

                            // Sleeps the rest of the 500 ms round, e.g. a round that took 120 ms
                            // sleeps 380 ms; a longer round starts the next one at once.
                            long delta = roundStart + 500 - new Date().getTime();
                            if (delta > 0) {
                                Thread.sleep(delta);
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.error("Error during element performing", e);

                    } catch (Exception e) {
                        logger.error("Error during execution", e);
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();


        logger.error("Send task to thread pool executor");

        this.updateRoutineRunnable = runnable;
        logger.error("Task in thread pool executor");
    }


    private Runnable updateRoutineRunnable;


    public void stopProcessInstance(ProcessInstance processInstance) {
        stopProcessInstance(processInstance, 0);
    }

    /**
     * Suspends and deletes every Camunda instance with this business key, using the process close
     * reason, then clears the stored Camunda id and the cache entry. On an exception it retries,
     * for at most five attempts (levels 0 to 4).
     */
    private void stopProcessInstance(ProcessInstance processInstance, int level) {
        try {

            if (level < 5) {

                List<org.camunda.bpm.engine.runtime.ProcessInstance> list = this.runtimeService.createProcessInstanceQuery().processInstanceBusinessKey("" + processInstance.getId()).list();
                for (org.camunda.bpm.engine.runtime.ProcessInstance camundaInstance : list) {
                    String id = camundaInstance.getId();
                    this.runtimeService.suspendProcessInstanceById(id);
                    this.runtimeService.deleteProcessInstance(id, processInstance.getCloseReason());
                    logger.debug("Stop process instance with id {} for process {} in correct way", camundaInstance.getId(), processInstance.getId());

                }

                processInstance.setCamundaProcessInstanceId(null);
                DefaultService.getProcessManagementService().update(processInstance);
                odgProcessInstanceKeyToBpmInstanceKey.remove(Long.toString(processInstance.getId()));
            }
        } catch (Exception e) {
            logger.error("Exception during process stop", e);

            stopProcessInstance(processInstance, level + 1);
        }

    }


    /**
     * Adds the delegates of each assigned user, one level deep; they are collected in a separate
     * set first so the user set is not changed while it is being iterated.
     */
    private void processDelegations(DivisionTask divisionTask) {

        Set<FieldUser> additionalUsers = new HashSet<>();
        Set<FieldUser> accessedUsers = divisionTask.getAccessedUsers();
        accessedUsers.forEach(a -> {
            for (FieldUser fieldUser : a.getDelegates()) {
                if (!accessedUsers.contains(fieldUser)) {
                    additionalUsers.add(fieldUser);
                }
            }
        });
        accessedUsers.addAll(additionalUsers);

    }

    /**
     * A CAPA_ELEMENTS_ACTIVATE trigger activates and saves every CAPA element of the target task's
     * process.
     */
    private void activateTriggersIfExists(DivisionTask divisionTask) {

        if (divisionTask.getHasTriggers()) {
            List<DivisionTaskTrigger> divisionTaskTriggers = DefaultService.getProcessManagementService().findTriggersByTriggerActivateDivisionTask(divisionTask);
            divisionTaskTriggers.forEach(divisionTaskTrigger -> {
                if (divisionTaskTrigger.getDivisionTaskTriggerType() == DivisionTaskTriggerType.CAPA_ELEMENTS_ACTIVATE) {

                    DivisionTask targetDivisionTask = divisionTaskTrigger.getChangingDivisionTaskByTrigger();
                    List<Capa> capaList = DefaultService.getProcessManagementService().findCapaByProcessInstance(targetDivisionTask.getProcess());

                    capaList.forEach(capa -> {
                        capa.setActive(true);
                        DefaultService.getProcessManagementService().save(capa);
                    });

                }


            });
        }


    }

    /**
     * For deviation divisions, writes each public getter of the Deviation as "parameter_<Name>",
     * e.g. getCode gives "parameter_Code"; collections become ";x;y" with a leading ";", and null
     * becomes "".
     */
    private void insertDeviationValues(ProcessInstance processInstance, org.camunda.bpm.engine.runtime.ProcessInstance
            instance,
                                       DivisionTask divisionTask
    ) {
        if (divisionTask.getDivision().getDivisionType() == DivisionType.DEVIATION) {
            if (deviationFunction == null) {
                return;
            }
            Deviation deviation = deviationFunction.apply(processInstance);
            if (deviation != null) {
                Class<? extends Deviation> aClass = deviation.getClass();
                Method[] methods = aClass.getMethods();
                for (Method method : methods) {
                    if (method.getName().startsWith("get")) {
                        try {
                            Object value = method.invoke(deviation);
                            StringBuilder valueSt = new StringBuilder();
                            if (value instanceof Collection) {
                                for (Object o : (Collection) value) {
                                    if (o != null) {
                                        valueSt.append(";").append(o.toString());
                                    }
                                }
                            } else {
                                valueSt = new StringBuilder(value != null ? value.toString() : "");
                            }

                            String variableName = "parameter_" + method.getName().replaceFirst("get", "");
                            this.runtimeService.setVariable(instance.getId(), variableName,
                                    valueSt.toString());
                        } catch (IllegalAccessException e) {
                            logger.error("Error during element performing", e);
                        } catch (InvocationTargetException e) {
                            logger.error("Error during element performing", e);
                        }

                    }
                }

            }

        }
    }


    /**
     * For every assignment of the division, each DivisionTask of the assigned division gets
     * delegations applied and is saved; the history entries are written for the task being
     * activated, with the same count rule as in processUsers.
     */
    public void processAssignments(DivisionTask divisionTask) {
        List<DivisionUserAssignment> divisionUserAssignments = divisionTask.getDivision().getDivisionUserAssignments();

        if (!divisionUserAssignments.isEmpty()) {
            for (DivisionUserAssignment assignment : divisionUserAssignments) {


                List<DivisionTask> assignedTasks = DefaultService.getResultManagementService().findDivisionTaskByDivision(
                        assignment.getAssignmentDivision());

                for (DivisionTask assignedTask : assignedTasks) {


                    this.processDelegations(assignedTask);
                    DefaultService.getProcessManagementService().saveDivisionTask(assignedTask);
                    List<DivisionTaskAssignationHistory> aList = DefaultService.getProcessManagementService().findAssignationHistoryForDivision(divisionTask);
                    if (aList.isEmpty()) {
                        DefaultService.getProcessManagementService().
                                addAssignationHistoryForDivisionTask(divisionTask);

                    } else {

                        DivisionTaskAssignationHistory lastAssignationHistory =
                                DefaultService.getProcessManagementService().findLastAssignationHistory(divisionTask);
                        if (divisionTask.getAccessedUsers().size() != lastAssignationHistory.getDivisionTask().getAccessedUsers().size()) {
                            DefaultService.getProcessManagementService().
                                    addAssignationHistoryForDivisionTask(divisionTask);

                        }
                    }
                }
            }
        }

    }


    private void completeTaskWithUsers(Task task, DivisionTask divisionTask) {
        logger.debug("Try to complete task with id {} ", task.getId());
        // Completing the Camunda task lets the engine continue the process synchronously up to its
        // next wait state.
        this.taskService.complete(task.getId());
        logger.debug("Successfully complete task with id {} ", task.getId());
    }

    /**
     * Returns null when no DivisionTask has this execution's id as pseudoname, which
     * processNewTask takes as the cue to create one.
     */
    @org.jetbrains.annotations.Nullable
    private DivisionTask getDivisionMultiTask(Task task, List<DivisionTask> divisionTaskList) {
        DivisionTask divisionTask = divisionTaskList.stream().filter(b ->

                this.getMultitaskId(task).equals(b.getPseudoname())
        ).findFirst().orElse(null);
        return divisionTask;
    }

    /**
     * The execution id tells apart the parallel instances of the same task definition.
     */
    private String getMultitaskId(Task task) {


        return task.getExecutionId();
    }


    /**
     * Asks for confirmation from the process owners and the creator; e.g. owners 3 and 8 with
     * creator 5 give "3;8;5;". A detached engine without channels sends nothing.
     */
    private void generateMessageAndSendToQueue(DivisionTask divisionTask) {

        if (this.taskNeedYourConfirmationChannel == null) {
            return;
        }
        HashMap<String, Object> headers = new HashMap<>();
        StringBuilder affectedUsers = new StringBuilder();
        ProcessInstance process = divisionTask.getProcess();
        process.getOwners().forEach(user -> {
            affectedUsers.append(user.getAccessedUser().getId()).append(";");
        });
        affectedUsers.append(process.getProcessCreator().getAccessedUser().getId()).append(";");
        headers.put("affected_users", affectedUsers.toString());
        this.taskNeedYourConfirmationChannel.send(MessageBuilder.createMessage(divisionTask, new MessageHeaders(headers)));
    }


    private void processMultiassignment(String assignee, String parameternam, Function<String, Void> userFromName,
                                        String processInstanceId) {
        processMultiassignment(assignee, parameternam, userFromName, processInstanceId, true);
    }

    /**
     * Parses the assignment definition; without a parameter name (absent or "null") the first user
     * list is used. Otherwise the variable is split on ";" and each value's list applied, e.g.
     * "A;B" with {A:[u1], B:[u2]} gives u1 then u2. An unset variable ends the call with nobody
     * assigned.
     */
    private void processMultiassignment(String assignee, String parameternam, Function<String, Void> userFromName,
                                        String processInstanceId, boolean useParameter) {
        String jsonString = assignee.replaceFirst(parameternam, "");
        BpmTaskAssignmentProperties properties = BpmTaskAssignmentProperties.read(jsonString);
        if (properties != null && (properties.getParameterName() == null || properties.getParameterName().equals("null"))) {
            useParameter = false;
        }
        if (properties != null) {
            String parameterVariable = null;
            try {
                if (useParameter) {
                    parameterVariable = this.runtimeService.getVariable(processInstanceId, properties.getParameterName()).toString();
                }
            } catch (NullValueException | NullPointerException nu) {
                logger.warn("Null value exception during parameter user multiassignment", nu);
                return;
            }
            if (useParameter) {
                for (String parameterValue : parameterVariable.split(";")) {
                    List<String> value = properties.getValueToUsersMap().get(parameterValue);
                    if (value != null) {
                        for (String s : value) {
                            userFromName.apply(s);
                        }
                    }
                }
            } else {
                // без параметра берётся первый список пользователей из настроек
                List<String> value = properties.getValueToUsersMap().values().stream().findFirst().orElse(null);
                // Map iteration order decides which list counts as first here.
                if (value != null) {
                    for (String s : value) {
                        userFromName.apply(s);
                    }
                }
            }
        }
    }

    /**
     * Same as processMultiassignment but always reads the parameter, so an unset or missing
     * parameter ends the call with nobody assigned.
     */
    private void processOwnerMultiassignment(String assignee, String parameternam, Function<String, Void> userFromName,
                                             String processInstanceId) {
        String jsonString = assignee.replaceFirst(parameternam, "");
        BpmTaskAssignmentProperties properties = BpmTaskAssignmentProperties.read(jsonString);
        if (properties != null) {
            String parameterVariable = null;
            try {
                parameterVariable = this.runtimeService.getVariable(processInstanceId, properties.getParameterName()).toString();
            } catch (NullValueException | NullPointerException nu) {
                logger.warn("Null value exception during parameter process owner multiassignment", nu);
                return;
            }
            for (String parameterValue : parameterVariable.split(";")) {
                List<String> value = properties.getValueToUsersMap().get(parameterValue);
                if (value != null) {
                    for (String s : value) {
                        userFromName.apply(s);
                    }
                }
            }
        }
    }

    /**
     * A numeric entry is looked up as a master user id, anything else as a user name; an unknown
     * name is logged and skipped.
     */
    private void setupUserFromNames(DivisionTask divisionTask, String s) {
        MasterUser masterUser;
        try {
            Long longVal = Long.parseLong(s);
            masterUser = DefaultService.getMasterUserManagementService().getMasterUser(longVal);
        } catch (Exception e) {
            masterUser = DefaultService.getMasterUserManagementService().getMasterUser(s);
            if (masterUser == null) {
                logger.error("No such user during user setup from name username {} for division task id {}", s, divisionTask.getId());
                return;
            }
        }
        setUpFieldUser(divisionTask, masterUser.getAccessedUser());
    }

    /**
     * Adds the user loaded again from the field user service by id, not the passed object; null
     * and already present users are skipped.
     */
    private void setUpFieldUser(DivisionTask divisionTask, FieldUser fieldUser) {
        if (fieldUser != null && !divisionTask.getAccessedUsers().contains(fieldUser)) {
            divisionTask.getAccessedUsers().add(DefaultService.getFieldUserManagementService().getUser(fieldUser.getId()));
        }
    }

    /**
     * Single thread, so process starts run one after another; the scheduled pool only runs the
     * 60-second cancellation checks.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    /**
     * Returns at once; the start runs on the start thread, and the scheduled check cancels it with
     * interruption if it is still running after 60 seconds.
     */
    public void startProcessInstance(ProcessInstance o) {
        taskMovementLogger.debug("New process come to bpmnOdgProcessEngine {} ", o);
        Future<?> future = executorService.submit(() -> {
            startProcessInstance(o, 0);
        });
        taskMovementLogger.debug("Future for process get {}  {} in bpmnOdgProcessEngine", o, future);
        // запуск, не завершившийся за 60 секунд, отменяется
        executor.schedule(() -> {
            taskMovementLogger.debug("Check process {} for cancellation bpmnOdgProcessEngine", o);
            if (!future.isDone()) {
                future.cancel(true);
                taskMovementLogger.debug("Cancel process {} bpmnOdgProcessEngine", o);
            } else {
                taskMovementLogger.debug("Do not cancel process {} bpmnOdgProcessEngine", o);
            }
        }, 60, TimeUnit.SECONDS);
        taskMovementLogger.debug("Time control scheduler started in bpmnOdgProcessEngine");
    }

    /**
     * One start attempt, retried one level deeper on any exception up to level 25, each attempt
     * beginning with a one-second pause. A process already in the id cache or without a BPMN path
     * is left alone.
     */
    public void startProcessInstance(ProcessInstance o, int level) {
        taskMovementLogger.debug("Start process {} inside bpmnOdgProcessEngine", o);
        taskMovementLogger.debug("Round for process {} is {} inside bpmnOdgProcessEngine", o, level);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (level > 25) {
            return;
        }
        try {
            ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(o.getId());
            if (processInstance.getTemplate().getBpmPath() == null) {
                return;
            }
            long id = processInstance.getId();
            // Processes not in the cache either get a new Camunda instance or, when instances with
            // their business key exist, are adopted by this engine.
            if (!this.odgProcessInstanceKeyToBpmInstanceKey.containsKey("" + id)) {
                logger.error("New process instance should be controlled with id {}", id);
                long processInstanceId = processInstance.getId();
                List<org.camunda.bpm.engine.runtime.ProcessInstance> keyInstances = this.runtimeService.createProcessInstanceQuery()
                        .processInstanceBusinessKey("" + processInstanceId).list();
                if (keyInstances.isEmpty()) {
                    createNewProcessInstance(processInstance);
                } else {
                    // Several instances with one key: the one with the latest historic start time
                    // is chosen, and the case is appended to a log file.
                    if (keyInstances.size() == 1) {
                        logger.error("Only one element select it");
                        this.odgProcessInstanceKeyToBpmInstanceKey.put("" + id, keyInstances.get(keyInstances.size() - 1).getId());
                    } else {
                        // из нескольких экземпляров Camunda выбирается самый поздно запущенный
                        Map<Date, org.camunda.bpm.engine.runtime.ProcessInstance> instanceMap = new HashMap<>();
                        for (org.camunda.bpm.engine.runtime.ProcessInstance keyInstance : keyInstances) {
                            HistoricProcessInstance history = this.processEngine.getHistoryService()
                                    .createHistoricProcessInstanceQuery().processInstanceId(keyInstance.getId()).list()
                                    .stream().findFirst().orElse(null);
                            if (history != null) {
                                instanceMap.put(history.getStartTime(), keyInstance);
                                logger.error("Get instance id {} with start time {} ", keyInstance, history.getStartTime());
                            }
                        }
                        Date key = instanceMap.keySet().stream().sorted((a, b) -> b.compareTo(a)).findFirst().orElse(null);
                        logger.error("Key is {} ", key);
                        if (key != null) {
                            this.odgProcessInstanceKeyToBpmInstanceKey.put("" + id, instanceMap.get(key).getId());
                        }
                        // Appends a line such as "For process instance with id 12 number of
                        // camunda instances is 2" to a file in the working directory.
                        File file = new File("very_bad_bpmns.txt");
                        try (FileWriter fr = new FileWriter(file, true)) {
                            fr.write(String.format("For process instance with id %s number of camunda instances is %d \r\n",
                                    "" + processInstanceId, keyInstances.size()));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // An adopted process is put back to RUN, because its Camunda instance is still
                    // alive.
                    ProcessInstance byId = DefaultService.getProcessManagementService().getById(o.getId());
                    ProcessState state = byId.getState();
                    if (state != ProcessState.RUN) {
                        byId.setState(ProcessState.RUN);
                        DefaultService.getProcessManagementService().update(byId);
                    }
                    taskMovementLogger.debug("Successfully started for process {} level {} inside bpmnOdgProcessEngine", o, level);
                    ProcessTemplate template = processInstance.getTemplate();
                    // Rebuilds the description map from each user task's documentation keyed by
                    // task name, which processUsers uses when the key lookup fails.
                    try (FileInputStream stream = new FileInputStream(template.getBpmPath())) {
                        BpmnModelInstance bpmnModelInstance = Bpmn.readModelFromStream(stream);
                        for (UserTask userTask : bpmnModelInstance.getModelElementsByType(UserTask.class)) {
                            String description = userTask.getDocumentations().stream()
                                    .map(a -> a.getTextContent()).collect(Collectors.joining());
                            this.taskToDescriptionMap.put(userTask.getName(), description);
                        }
                        try {
                            // Fills the subprocess set for up to two nesting levels, the same scan
                            // processModel does, so isTaskMultiinstance works for adopted
                            // processes.
                            BpmnModelInstance modelInstance = Bpmn.readModelFromFile(new File(template.getBpmPath()));
                            Collection<org.camunda.bpm.model.bpmn.instance.Process> processes = modelInstance.getDefinitions()
                                    .getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);
                            for (org.camunda.bpm.model.bpmn.instance.Process process : processes) {
                                for (SubProcess subProcess : process.getChildElementsByType(SubProcess.class)) {
                                    subProcess.getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Task.class).stream()
                                            .filter(a -> a.getId().startsWith("division_"))
                                            .forEach(userTask1 -> subprocessedTasks.add(userTask1.getId()));
                                    for (SubProcess nestedSubProcess : subProcess.getChildElementsByType(SubProcess.class)) {
                                        nestedSubProcess.getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Task.class).stream()
                                                .filter(a -> a.getId().startsWith("division_"))
                                                .forEach(userTask1 -> subprocessedTasks.add(userTask1.getId()));
                                    }
                                }
                            }
                        } catch (Exception e2) {
                            logger.error("Process instance id is {} ", processInstance.getId());
                            logger.error("Error during element performing", e2);
                            throw new RuntimeException(e2);
                        }
                    } catch (Exception e1) {
                        logger.error("Error during restoring descriptions");
                        throw new RuntimeException(e1);
                    }
                }
            }
        } catch (Exception e1) {
            startProcessInstance(o, level + 1);
        }
    }

    /**
     * Deploys the template if its definition id is not cached, and returns silently when the
     * deployment gave none. Every existing DivisionTask is disabled so that processNewTask runs
     * full activation the first time each task appears.
     */
    private void createNewProcessInstance(ProcessInstance processInstance) {
        ProcessTemplate template = processInstance.getTemplate();
        long id = template.getId();
        if (!this.odgProcessTemplateKeyBpmModelId.containsKey("" + id)) {
            logger.debug("New process template with id {} should be download", id);
            createProcessTemplate(template);
        }
        String processDefinitionId = this.odgProcessTemplateKeyBpmModelId.get("" + id);
        if (processDefinitionId == null) {
            return;
        }
        long processInstanceId = processInstance.getId();
        processInstance.getTasks().forEach(divisionTask -> {
            long id1 = divisionTask.getId();
            logger.debug("Set division task with id {} for process {} to disabled", id1, processInstanceId);
            divisionTask.setCanBeRun(false);
            DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
        });
        try {
            // Initial variables: the application process id, false completion and activation flags
            // for every division of the template, then the passing parameters, which can override
            // those defaults.
            HashMap<String, Object> map = new HashMap<>();
            map.put("odg_process_instance_id", "" + processInstanceId);
            for (Division division : processInstance.getTemplate().getDivisions()) {
                map.put(getCompleteTag(division), false);
                map.put(getActiveTag(division), false);
            }
            if (processInstance.getPassingParameters() != null) {
                try {
                    map.putAll(processInstance.getPassingParameters());
                } catch (Exception e) {
                    logger.error("Error during adding more props ", e);
                    logger.error("Process stop for process with id {} ", processInstance.getId());
                }
            }
            // The business key is the application process id, which processNewTask parses back and
            // all lookups by business key rely on.
            org.camunda.bpm.engine.runtime.ProcessInstance bpmProcessInstance =
                    this.runtimeService.startProcessInstanceById(processDefinitionId, "" + processInstanceId, map);
            processInstance.setCamundaProcessInstanceId(bpmProcessInstance.getId());
            DefaultService.getProcessManagementService().update(processInstance);
            this.odgProcessInstanceKeyToBpmInstanceKey.put("" + processInstanceId, bpmProcessInstance.getId());
            logger.debug("Process new tasks from creation process");
        } catch (NullValueException nullValueExceptions) {
            // A null-valued variable makes the start fail, and the process is marked as not
            // started.
            processInstance.setState(ProcessState.NOT_STARTED);
            DefaultService.getProcessManagementService().update(processInstance);
            logger.debug("Unable to start process with id {} change status to not started", processInstanceId);
        }
    }

    /**
     * E.g. division 42 gives "division_active_42", the variable BPMN conditions can read.
     */
    @NotNull
    private String getActiveTag(Division division) {
        return "division_active_" + division.getId();
    }

    /**
     * E.g. division 42 gives "division_complete_42", set to false at start and on activation and
     * to true on completion.
     */
    @NotNull
    private String getCompleteTag(Division division) {
        return "division_complete_" + division.getId();
    }

    /**
     * Deploys the template's BPMN file as "<templateId>.bpmn". The BPMN process must have the id
     * "process_<templateId>": otherwise the definition list below is empty, the lookup throws into
     * the last catch, and no definition id is cached.
     */
    private void createProcessTemplate(ProcessTemplate template) {
        try (FileInputStream inputStream = new FileInputStream(template.getBpmPath())) {
            try {
                // Model scan errors are only logged; the deployment still goes ahead.
                BpmnModelInstance modelInstance = Bpmn.readModelFromFile(new File(template.getBpmPath()));
                processModel(modelInstance);
            } catch (Exception e1) {
                logger.error("Error during element performing", e1);
            }
            DeploymentBuilder deploymentBuilder = this.repositoryService.createDeployment().name("test")
                    .addInputStream("" + template.getId() + ".bpmn", inputStream);
            Deployment deployment = deploymentBuilder.deploy();
            String processDefinitionKey = "process_" + template.getId();
            logger.debug("start process {}", processDefinitionKey);
            List<ProcessDefinition> processDefinitions = this.repositoryService.createProcessDefinitionQuery()
                    .processDefinitionKey(processDefinitionKey).latestVersion().list();
            // Descriptions come from the first deployed definition and are keyed by task
            // definition key, the key processUsers looks up first.
            List<?> deployedDefinitions = ((DeploymentEntity) deployment).getDeployedArtifacts().get(ProcessDefinitionEntity.class);
            ProcessDefinitionEntity definitionEntity = (ProcessDefinitionEntity) deployedDefinitions.get(0);
            for (TaskDefinition taskDefinition : definitionEntity.getTaskDefinitions().values()) {
                Expression descriptionExpression = taskDefinition.getDescriptionExpression();
                if (descriptionExpression == null) {
                    continue;
                }
                this.taskToDescriptionMap.put(taskDefinition.getKey(), descriptionExpression.getExpressionText());
            }
            // latestVersion() yields the newest definition for the key, which is activated and
            // stored on the template and in the cache.
            ProcessDefinition processDefinition = processDefinitions.get(processDefinitions.size() - 1);
            String id = processDefinition.getId();
            this.repositoryService.activateProcessDefinitionById(id);
            template.setCamundaDefinitionId(id);
            DefaultService.getProcessManagementService().saveProcessTemplate(template);
            this.odgProcessTemplateKeyBpmModelId.put("" + template.getId(), id);
        } catch (FileNotFoundException e) {
            logger.error("File not found", e);
            logger.error("File not found for process_template with id {} ", template.getId());
        } catch (ProcessEngineException e) {
            logger.error("Bad engine", e);
            logger.error("Bad engine for process_template with id {} ", template.getId());
        } catch (Exception e) {
            logger.error("Other exception", e);
            logger.error("Other exception for process_template with id {} ", template.getId());
        }
    }

    // запоминает задачи внутри подпроцессов (до двух уровней вложенности) и задачи верхнего уровня
    private void processModel(BpmnModelInstance modelInstance) {
        // A task id seen inside a subprocess of any model counts as subprocessed everywhere,
        // because both sets are shared across templates.
        Collection<org.camunda.bpm.model.bpmn.instance.Process> processes = modelInstance.getDefinitions()
                .getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);
        for (org.camunda.bpm.model.bpmn.instance.Process process : processes) {
            for (SubProcess subProcess : process.getChildElementsByType(SubProcess.class)) {
                subProcess.getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Task.class).stream()
                        .filter(a -> a.getId().startsWith("division_"))
                        .forEach(userTask -> subprocessedTasks.add(userTask.getId()));
                for (SubProcess nestedSubProcess : subProcess.getChildElementsByType(SubProcess.class)) {
                    nestedSubProcess.getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Task.class).stream()
                            .filter(a -> a.getId().startsWith("division_"))
                            .forEach(userTask -> subprocessedTasks.add(userTask.getId()));
                }
            }
            // Only direct task children of the process are recorded as not subprocessed, and ids
            // already recorded as subprocessed are skipped.
            process.getChildElementsByType(org.camunda.bpm.model.bpmn.instance.Task.class).stream()
                    .filter(a -> !subprocessedTasks.contains(a.getId()))
                    .forEach(a -> defenetellyNotSubProcessedTasks.add(a.getId()));
        }
    }


    private boolean splitNotificationIntime() {

        // True for about one call in twenty.
        return Math.random() < 0.05;
    }


    /**
     * "Multi-instance" here means the task's id sits inside a subprocess as found by processModel,
     * not a BPMN multi-instance marker. Returns false while the flag is off.
     */
    public boolean isTaskMultiinstance(org.camunda.bpm.engine.runtime.ProcessInstance processInstance, Task task) {

        if (!this.useMultiinstanceTasks) {
            return false;
        }


        String taskDefinitionKey = task.getTaskDefinitionKey();

        // Cache hits answer without loading the model; only a key in neither set leads to reading
        // the deployed BPMN.
        if (subprocessedTasks.contains(
                taskDefinitionKey
        )) {
            return true;
        }

        if (this.defenetellyNotSubProcessedTasks.contains(taskDefinitionKey)) {
            return false;
        }

        // Loads the deployed resource bytes, scans them into the shared sets and checks the key
        // again; read or parse errors are logged and give false.
        ProcessDefinition processDefinition = this.repositoryService.createProcessDefinitionQuery().processDefinitionId(task.getProcessDefinitionId()).singleResult();
        String resourceName = processDefinition.getResourceName();
        InputStream resourceAsStream = this.repositoryService.getResourceAsStream(processDefinition.getDeploymentId(), resourceName);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            IOUtils.copy(resourceAsStream, output);
            this.processModel(Bpmn.readModelFromStream(new ByteArrayInputStream(output.toByteArray())));

            return subprocessedTasks.contains(taskDefinitionKey);
        } catch (Exception e) {
            logger.error("Finding multiinstance", e);
        }

        return false;
    }

    /**
     * Sets the static context shared by every instance; it must be set before run() for the
     * channels to be fetched.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        BpmnOdgProcessEngine.applicationContext = applicationContext;
    }

    /**
     * Serializable snapshot of the engine's caches; the two id maps are transient, so after
     * deserialization they are null and their getters return new empty maps that are not kept.
     */
    public static class PersistingClass implements Serializable {
        static final long serialVersionUID = 42L;
        private transient final Map<String, String> odgProcessInstanceKeyToBpmInstanceKey;
        private transient final Map<String, String> odgProcessTemplateKeyBpmModelId;
        private final Map<String, List<Task>> taskStates;
        private final Map<String, String> taskToDescriptionMap;
        private Set<String> multiprocessedTasks;

        /**
         * Created lazily so a snapshot deserialized without this field still returns a usable set.
         */
        public Set<String> getMultiprocessedTasks() {
            if (multiprocessedTasks == null) {
                this.multiprocessedTasks = new HashSet<>();
            }
            return multiprocessedTasks;
        }

        /**
         * A null task set is replaced with an empty one; the maps are stored as given, without
         * copying.
         */
        public PersistingClass(Map<String, String> odgProcessInstanceKeyToBpmInstanceKey, Map<String, String> odgProcessTemplateKeyBpmModelId, Map<String, List<Task>> taskStates, Map<String, String> taskToDescriptionMap, Set<String> multiprocessedTasks) {
            this.odgProcessInstanceKeyToBpmInstanceKey = odgProcessInstanceKeyToBpmInstanceKey;
            this.odgProcessTemplateKeyBpmModelId = odgProcessTemplateKeyBpmModelId;
            this.taskStates = taskStates;
            this.taskToDescriptionMap = taskToDescriptionMap;
            if (multiprocessedTasks == null) {
                this.multiprocessedTasks = new HashSet<>();
            } else {

                this.multiprocessedTasks = multiprocessedTasks;
            }
        }

        public Map<String, String> getOdgProcessInstanceKeyToBpmInstanceKey() {
            if (this.odgProcessInstanceKeyToBpmInstanceKey == null) {
                return new HashMap<>();
            }
            return odgProcessInstanceKeyToBpmInstanceKey;
        }

        public Map<String, String> getOdgProcessTemplateKeyBpmModelId() {
            if (this.odgProcessTemplateKeyBpmModelId == null) {
                return new HashMap<>();
            }
            return odgProcessTemplateKeyBpmModelId;
        }

        public Map<String, List<Task>> getTaskStates() {
            if (this.taskStates == null) {
                return new HashMap<>();
            }
            return taskStates;
        }

        public Map<String, String> getTaskToDescriptionMap() {
            if (this.taskToDescriptionMap == null) {
                return new HashMap<>();
            }
            return taskToDescriptionMap;
        }
    }
}
