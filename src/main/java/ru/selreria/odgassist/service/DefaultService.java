/*
 * Keeps the program's shared state in static fields: service singletons built at class load, a
 * settings table, an id counter and the Spring context. initByTarget must run before anything
 * needs the context, the settings file or the process engine. getSetting lets JVM system
 * properties override the file, and idFor hands every service its ids from the one counter.
 */
package ru.selreria.odgassist.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import javax.sql.DataSource;

import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.parser.AbstractBpmnParseListener;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.TransactionState;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.ScopeImpl;
import org.camunda.bpm.engine.impl.util.xml.Element;
import org.camunda.bpm.engine.task.Task;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ExecutorSubscribableChannel;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.od.bpmn.task.ExternalJarExecutorTask;
import ru.od.bpmn.util.DivisionTaskAssignationService;
import ru.od.bpmn.util.OdgDefaultJobExecutor;
import ru.od.print_control.repository.DocRepository;

/**
 * Entry point to the ODG services: one in-memory instance of each service per program.
 * All records of all services draw their ids from one sequence.
 */
public class DefaultService {
    private static final Logger logger = LoggerFactory.getLogger(DefaultService.class);

    /**
     * Starts at 0, so the first generated id is 1; it lives only in memory and restarts in each
     * new JVM.
     */
    private static final AtomicLong idSequence = new AtomicLong();

    /**
     * Built when the class is first loaded, before any initByTarget call, so these getters never
     * return null.
     */
    private static final ProcessManagementService processManagementService = new ProcessManagementService();
    private static final DivisionManagementService divisionManagementService = new DivisionManagementService();
    private static final PointManagementService pointManagementService = new PointManagementService();
    private static final ResultManagementService resultManagementService = new ResultManagementService();
    private static final NotificationService notificationService = new NotificationService();
    private static final FieldUserManagementService fieldUserManagementService = new FieldUserManagementService();
    private static final MasterUserManagementService masterUserManagementService = new MasterUserManagementService();
    private static final ResourceManagementService resourceManagementService = new ResourceManagementService();
    private static final PrintControlService printControlService = new PrintControlService();
    private static final DivisionGroupManagementService divisionGroupManagementService = new DivisionGroupManagementService();
    private static final DocumentSignatureService documentSignatureService = new DocumentSignatureService();

    /**
     * Null until initByTarget has refreshed the context; it also marks initialization done, and
     * since it is set before the engine and scheduler steps, a later call returns early even if
     * those steps threw.
     */
    private static ApplicationContext applicationContext;
    private static final String DOMAIN = "ru.selreria.odgassist.v3.domain";
    /**
     * Empty until initByTarget loads the file, so earlier getSetting calls see only system
     * properties.
     */
    private static final Properties settings = new Properties();

    private DefaultService() {
    }

    /**
     * A system property wins over the file; with neither, the result is null. Example:
     * -Dbpmn.assignation_period_seconds=10 overrides any file value.
     */
    public static String getSetting(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    /**
     * Builds the program once: settings, services, the Spring context with the four task channels,
     * DocRepository, dataSourceBpmn and the domain property, then (unless the host registered one)
     * the Camunda engine (each new user task handed to processNewTask), the assignation routine every few
     * seconds and the plug-in jars.
     */
    public static synchronized void initByTarget(String target) {
        logger.debug("Init services by target {}", target);
        if (applicationContext != null) {
            return;
        }
        // Read through a UTF-8 reader because Properties.load on a raw stream assumes ISO-8859-1
        // and would garble non-ASCII values; the stream is closed either way.
        try (InputStream stream = DefaultService.class.getResourceAsStream("/odgassist.properties")) {
            settings.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Unchecked so callers need no throws clause; applicationContext is still null, so a
            // later call tries again.
            throw new IllegalStateException("Settings odgassist.properties not readable", e);
        }
        GenericApplicationContext context = new GenericApplicationContext();
        // Each name becomes a MessageChannel bean; the no-argument ExecutorSubscribableChannel
        // delivers messages on the sending thread.
        for (String channel : new String[]{"taskCompleteChannel", "taskActivatedChannel", "taskNotCompleteChannel",
                "taskNeedYourConfirmationChannel"}) {
            context.registerBean(channel, MessageChannel.class, () -> new ExecutorSubscribableChannel());
        }
        context.registerBean(DocRepository.class);
        // Settings are read when refresh creates the bean; DriverManagerDataSource opens a new
        // connection for each request.
        context.registerBean("dataSourceBpmn", DataSource.class, () -> new DriverManagerDataSource(
                getSetting("camunda.jdbc.url"), getSetting("camunda.jdbc.username"), getSetting("camunda.jdbc.password")));
        // addFirst gives this value precedence over the environment's other sources; Map.of
        // rejects null, so a missing domain setting throws NullPointerException here.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("odgassist",
                Map.of(DOMAIN, getSetting(DOMAIN))));
        context.refresh();
        applicationContext = context;
        // One thread runs both the post-commit task hand-offs and the scheduled assignation, so
        // the two never overlap; the thread is not a daemon.
        ScheduledExecutorService assignationExecutor = Executors.newSingleThreadScheduledExecutor();
        // When the host registered an engine first, none of this configuration applies, the create
        // listener included, and only the scheduled routine runs on this executor.
        if (BpmnOdgProcessEngine.getInstance() == null) {
            // A standalone engine on the dataSourceBpmn bean, with schema update "true" so it
            // creates or upgrades its tables at startup, and with its job executor running.
            ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration
                    .createStandaloneProcessEngineConfiguration()
                    .setDataSource(context.getBean("dataSourceBpmn", DataSource.class))
                    .setDatabaseSchemaUpdate("true")
                    .setJobExecutorActivate(true);
            configuration.setJobExecutor(new OdgDefaultJobExecutor());
            configuration.setJavaSerializationFormatEnabled(true);
            // A new user task reaches processNewTask once its transaction commits, on the assignation
            // routine's thread: the routine alone misses multi-instance executions and re-entered blocks.
            configuration.setCustomPostBPMNParseListeners(new ArrayList<>(List.of(new AbstractBpmnParseListener() {
                // Runs for every user task in each BPMN model the engine parses, and the cast
                // expects a UserTaskActivityBehavior; only COMMITTED is registered, so a
                // rolled-back transaction never reaches processNewTask.
                @Override
                public void parseUserTask(Element userTaskElement, ScopeImpl scope, ActivityImpl activity) {
                    ((UserTaskActivityBehavior) activity.getActivityBehavior()).getTaskDefinition().addTaskListener(
                            TaskListener.EVENTNAME_CREATE, task -> Context.getCommandContext().getTransactionContext()
                                    .addTransactionListener(TransactionState.COMMITTED, commandContext -> assignationExecutor
                                            .execute(() -> BpmnOdgProcessEngine.getInstance().processNewTask((Task) task))));
                }
            })));
            BpmnOdgProcessEngine.runWithExtenalProcessEngine(configuration.buildProcessEngine(), configuration, context);
        }
        BpmnOdgProcessEngine engine = BpmnOdgProcessEngine.getInstance();
        // Boolean.valueOf is true only for "true" in any case; a missing value or one such as
        // "yes" turns multi-instance tasks off.
        engine.setUseMultiinstanceTasks(Boolean.valueOf(getSetting("bpmn.use_multiinstance_tasks")));
        DivisionTaskAssignationService assignation = new DivisionTaskAssignationService(engine);
        // A missing or non-numeric setting throws NumberFormatException; scheduleWithFixedDelay
        // also rejects zero or less.
        long period = Long.parseLong(getSetting("bpmn.assignation_period_seconds"));
        // With period 30 the first run starts 30 seconds after init and each next one 30 seconds
        // after the previous run ends.
        assignationExecutor.scheduleWithFixedDelay(() -> {
            // An exception escaping the task would cancel all later runs, so it is logged and the
            // schedule continues.
            try {
                assignation.findTasks();
            } catch (Exception e) {
                logger.error("Error during division task assignation", e);
            }
        }, period, period, TimeUnit.SECONDS);
        // Plug-ins load last, once the engine is in place, through this class's own class loader.
        ExternalJarExecutorTask.loadBpmnPlugins(DefaultService.class.getClassLoader());
    }

    public static ProcessManagementService getProcessManagementService() {
        return processManagementService;
    }

    public static DivisionManagementService getDivisionManagementService() {
        return divisionManagementService;
    }

    public static PointManagementService getPointManagementService() {
        return pointManagementService;
    }

    public static ResultManagementService getResultManagementService() {
        return resultManagementService;
    }

    public static NotificationService getNotificationService() {
        return notificationService;
    }

    public static FieldUserManagementService getFieldUserManagementService() {
        return fieldUserManagementService;
    }

    public static MasterUserManagementService getMasterUserManagementService() {
        return masterUserManagementService;
    }

    public static ResourceManagementService getResourceManagementService() {
        return resourceManagementService;
    }

    public static PrintControlService getPrintControlService() {
        return printControlService;
    }

    public static DivisionGroupManagementService getDivisionGroupManagementService() {
        return divisionGroupManagementService;
    }

    public static DocumentSignatureService getDocumentSignatureService() {
        return documentSignatureService;
    }

    /**
     * A new instance per call, since SimpleDateFormat is not thread-safe and must not be shared;
     * the pattern is day.month.year with a 24-hour clock.
     */
    public static DateFormat getDateTimeFormatClass() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }

    public static DateFormat getDateFormatClass() {
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * The id of a record being saved: a new record (null id) gets the next id of the sequence.
     */
    static Long idFor(Long currentId) {
        // A non-null id comes back unchanged and does not advance the sequence: on a fresh start
        // idFor(7) gives 7, then idFor(null) twice gives 1 and 2.
        return currentId != null ? currentId : idSequence.incrementAndGet();
    }
}
