/*
 * Tests two step delegates: a debug step that lets its process run to the end, and a wait step
 * that keeps its service task active. The wait test runs its task asynchronously and finds the
 * thread blocked in ForeverWaitTask by scanning all stack traces. It cleans up by deleting the
 * process instance and interrupting that thread.
 */
package ru.od.bpmn.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.Test;

import ru.od.bpmn.OdgTestSupport;
import ru.selreria.odgassist.model.process.ProcessInstance;

class StepBlocksTest {

    @Test
    void debugStepLeavesProcessToRunToItsEnd() {
        ProcessInstance processInstance = OdgTestSupport.start(OdgTestSupport.delegateTemplate(DebugBpmnClass.class),
                Map.of("batch_colour", "amber"), p -> { });
        // History gives an end time only once the process instance has ended.
        assertNotNull(OdgTestSupport.engine().getProcessEngine().getHistoryService().createHistoricProcessInstanceQuery()
                .processInstanceId(processInstance.getCamundaProcessInstanceId()).singleResult().getEndTime());
    }

    @Test
    void foreverWaitStepHoldsTheProcess() throws InterruptedException {
        // camundaAsyncBefore puts the wait task on a job executor thread, so start returns while
        // the task is still waiting.
        ProcessInstance processInstance = OdgTestSupport.start(OdgTestSupport.template(id -> Bpmn.createExecutableProcess(id)
                .startEvent().serviceTask("wait").camundaAsyncBefore().camundaClass(ForeverWaitTask.class.getName())
                .endEvent().done()), Map.of(), p -> { });
        String camundaId = processInstance.getCamundaProcessInstanceId();
        Thread[] waiting = new Thread[1];
        // The one-element array lets the lambda keep the thread it finds. The await keeps polling
        // until some thread shows a ForeverWaitTask frame.
        OdgTestSupport.await(() -> (waiting[0] = waitingThread().orElse(null)) != null);
        ProcessEngine engine = OdgTestSupport.engine().getProcessEngine();
        try {
            // The one-second pause gives the task time to leave "wait" if it were not really
            // holding.
            Thread.sleep(1000);
            assertEquals(List.of("wait"), engine.getRuntimeService().getActiveActivityIds(camundaId));
        } finally {
            // This cleanup runs in finally, so even a failed assertion deletes the instance and
            // frees the blocked executor thread.
            engine.getRuntimeService().deleteProcessInstance(camundaId, "test done");
            waiting[0].interrupt();
        }
    }

    private static Optional<Thread> waitingThread() {
        // Picks the first thread with any frame of ForeverWaitTask; the result is empty when no
        // such thread exists yet.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Stream.of(e.getValue()).anyMatch(f -> f.getClassName().equals(ForeverWaitTask.class.getName())))
                .map(Map.Entry::getKey).findFirst();
    }
}
