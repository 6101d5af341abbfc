package ru.od.bpmn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.history.HistoricVariableInstance;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.builder.AbstractFlowNodeBuilder;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Shared by the tests: the program's own start (once per JVM), data entry through the services, and
 * templates whose BPMN runs a delegate from a service task.
 */
public final class OdgTestSupport {
    public static final int SMTP_PORT = 3025;

    private OdgTestSupport() {
    }

    public static synchronized BpmnOdgProcessEngine engine() {
        if (BpmnOdgProcessEngine.getInstance() == null) {
            System.setProperty("mail.smtp.port", "" + SMTP_PORT);
            System.setProperty("bpmn.assignation_period_seconds", "1");
            BpmnOdgProcessEngine.main(new String[0]);
        }
        return BpmnOdgProcessEngine.getInstance();
    }

    public static Division division(String name) {
        Division division = new Division();
        division.setName(name);
        DefaultService.getDivisionManagementService().save(division);
        return division;
    }

    public static Point point(Division division, PointType type, String tags) {
        Point point = new Point();
        point.setName(tags);
        point.setPointType(type);
        point.setTags(tags);
        point.setDivision(division);
        division.getPoints().add(point);
        DefaultService.getPointManagementService().save(point);
        return point;
    }

    public static MasterUser user(String nickName) {
        FieldUser fieldUser = new FieldUser();
        fieldUser.setName(nickName);
        fieldUser.setEmail(nickName + "@odg.test");
        DefaultService.getFieldUserManagementService().save(fieldUser);
        MasterUser masterUser = new MasterUser();
        masterUser.setNickName(nickName);
        masterUser.setAccessedUser(fieldUser);
        DefaultService.getMasterUserManagementService().save(masterUser);
        return masterUser;
    }

    /** The "system" account that delegates act as, entered once. */
    public static synchronized MasterUser systemUser() {
        MasterUser system = DefaultService.getMasterUserManagementService().findByLoginName("system");
        return system != null ? system : user("system");
    }

    /** A template of the divisions whose BPMN file is made from its process id "process_<id>". */
    public static ProcessTemplate template(Function<String, BpmnModelInstance> model, Division... divisions) {
        engine();
        ProcessTemplate template = new ProcessTemplate();
        template.setName("template");
        template.getDivisions().addAll(java.util.List.of(divisions));
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        try {
            File file = Files.createTempFile("template", ".bpmn").toFile();
            Bpmn.writeModelToFile(file, model.apply("process_" + template.getId()));
            template.setBpmPath(file.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return template;
    }

    /** A template whose process runs the delegate in one service task and ends. */
    public static ProcessTemplate delegateTemplate(Class<?> delegate, Division... divisions) {
        return delegateTemplate(java.util.List.of(delegate), divisions);
    }

    /** A template whose process runs the delegates in service tasks one after the other and ends. */
    public static ProcessTemplate delegateTemplate(java.util.List<Class<?>> delegates, Division... divisions) {
        return template(id -> chain(Bpmn.createExecutableProcess(id).startEvent(), delegates), divisions);
    }

    /** A template whose process waits in the receive task "wait", then runs the delegates and ends. */
    public static ProcessTemplate waitingTemplate(java.util.List<Class<?>> delegates, Division... divisions) {
        return template(id -> chain(Bpmn.createExecutableProcess(id).startEvent().receiveTask("wait"), delegates), divisions);
    }

    private static BpmnModelInstance chain(AbstractFlowNodeBuilder<?, ?> flow, java.util.List<Class<?>> delegates) {
        for (Class<?> delegate : delegates) {
            flow = flow.serviceTask().camundaClass(delegate.getName());
        }
        return flow.endEvent().done();
    }

    /** Moves a process of a waiting template on in this thread, so its delegate's failure is thrown here. */
    public static void signal(ProcessInstance processInstance) {
        RuntimeService runtime = engine().getProcessEngine().getRuntimeService();
        runtime.signal(runtime.createExecutionQuery().processInstanceId(processInstance.getCamundaProcessInstanceId())
                .activityId("wait").singleResult().getId());
    }

    /**
     * Starts the process as the program does; prepare runs on the new ODG process before the
     * engine hands it to Camunda (the engine waits a second first). Returns once the engine's start
     * thread is done with it.
     */
    public static ProcessInstance start(ProcessTemplate template, Map<String, Object> variables,
                                        Consumer<ProcessInstance> prepare) {
        ProcessInstance processInstance = DefaultService.getProcessManagementService()
                .startNewProcess(template, user("creator" + System.nanoTime()), new java.util.HashMap<>(variables));
        prepare.accept(processInstance);
        try {
            engine().executorService.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return processInstance;
    }

    public static DivisionTask task(ProcessInstance processInstance, Division division) {
        return processInstance.getTasks().stream().filter(t -> t.getDivision() == division).findFirst().orElseThrow();
    }

    /** A new result of the point in the task, as a block's user would give it. */
    public static DesktopSweepPointV2 result(DivisionTask task, Point point, Consumer<DesktopSweepPointV2> value) {
        DesktopSweepPointV2 result = new DesktopSweepPointV2();
        result.setParentPoint(point);
        result.setProcess(task.getProcess());
        value.accept(result);
        DefaultService.getResultManagementService().saveResult(result);
        task.getTaskResults().add(result);
        task.getProcess().getPoints().add(result);
        return result;
    }

    public static Object variable(ProcessInstance processInstance, String name) {
        HistoricVariableInstance variable = engine().getProcessEngine().getHistoryService()
                .createHistoricVariableInstanceQuery().processInstanceId(processInstance.getCamundaProcessInstanceId())
                .variableName(name).singleResult();
        return variable == null ? null : variable.getValue();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in 30 s");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
