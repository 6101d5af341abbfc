/*
 * Scans every result in every task of the current process, and starts a separate deviation process
 * as the system user for each result on an alarm-flagged point that is out of range. The deviation
 * template is looked up at the start of each run and kept in a field that startDeviation reads, so
 * it must be set before the scan. In each new process, every point tagged description receives a
 * text result naming the parameter and the offending value. Errors are printed and rethrown, so
 * the engine sees the run fail.
 */
package ru.od.bpmn.task;

import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

public class StartDeviation extends OdgExternalTask{
    /**
     * Set at the start of each run from the first template whose lowercased name contains a fixed
     * fragment; null when none matches.
     */
    private ProcessTemplate processTemplate;
    /**
     * Reloaded by login name on every startDeviation call, and used both to start and to save the
     * new process.
     */
    private MasterUser system;

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        try {
            processTemplate = DefaultService.getProcessManagementService().getProcessTemplates().stream().filter(proc -> proc.getName().toLowerCase().contains("отклонен")).findFirst().orElse(null);
            for (DivisionTask divisionTask : processInstance.getTasks()) {
                for (DesktopSweepPointV2 desktopSweepPointV2 : divisionTask.getTaskResults()) {
                    Point point = desktopSweepPointV2.getParentPoint();
                    // Points without the alarm flag are never checked, whatever their values.
                    if (point.isAlarm()) {
                        PointType pointType = point.getPointType();
                        if (pointType == PointType.FLOAT) {
                            Double doubleValue = desktopSweepPointV2.getDoubleValue();
                            // Values exactly at the action limits do not count, nor does a result
                            // without a value.
                            if (doubleValue != null && (doubleValue > point.getHiActionLevel() || doubleValue < point.getLoActionLevel())) {
                                // The limits are strict: with a low level of 2 and a high level of
                                // 10, a value of 10 starts nothing but 10.5 starts a deviation.
                                startDeviation(desktopSweepPointV2);
                            }
                        } else if (pointType == PointType.SINGLE_SELECTION || pointType == PointType.MULTIPLE_SELECTION) {
                            // A selection result deviates when at least one selected parameter has
                            // a leading fault type of ALARM; other point types are ignored.
                            boolean hasDeviation = desktopSweepPointV2.getSelectedParameters().stream()
                                    .filter(parameterStringParameters -> parameterStringParameters.getLeadFaultType() == FaultTypeEnum.ALARM)
                                    .count() > 0;
                            if (hasDeviation) {
                                startDeviation(desktopSweepPointV2);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Starts one process per deviating result, titled with the division name, a space and the
     * result's toString, so several deviations in one run give several processes.
     */
    private void startDeviation(DesktopSweepPointV2 desktopSweepPoint){
        try {
            system = DefaultService.getMasterUserManagementService().findByLoginName("system");
            ProcessInstance runprocessInstance = DefaultService.getProcessManagementService().startNewProcess(processTemplate,
                    desktopSweepPoint.getParentPoint().getDivision().getName()+" "+desktopSweepPoint.toString(),
                    system);
            for (DivisionTask divisionTask : runprocessInstance.getTasks()) {
                for (Point point : divisionTask.getDivision().getPoints()) {
                    if (point.getTags().contains("description")) {
                        DesktopSweepPointV2 desktopSweepPointV2 = new DesktopSweepPointV2();

                        PointType pointType = desktopSweepPoint.getParentPoint().getPointType();
                        String valueString ="";
                        if (pointType==PointType.FLOAT){
                            // A float is described as the number, a space and the point's
                            // dimensions, for example "10.5 D" for dimensions D; other types list
                            // the ALARM parameter names joined by a comma and a space.
                            valueString = desktopSweepPoint.getDoubleValue()+" "+desktopSweepPoint.getParentPoint().getDimensions();
                        }else{
                                valueString=desktopSweepPoint.getSelectedParameters().stream()
                                    .filter(parameterStringParameters -> parameterStringParameters.getLeadFaultType()==FaultTypeEnum.ALARM)
                                    .map(parameterStringParameters -> parameterStringParameters.getName())
                                    .collect(Collectors.joining(", "));
                        }

                        String selectedFreeParameter = String.format("Отклонение в параметре %s значения %s",desktopSweepPoint.getParentPoint().getName(),valueString);
                        desktopSweepPointV2.setSelectedFreeParameter(selectedFreeParameter);
                        desktopSweepPointV2.setParentPoint(point);
                        // The maker is copied from the deviating result, while the process itself
                        // is started and saved as the system user.
                        desktopSweepPointV2.setMaker(desktopSweepPoint.getMaker());

                        // The result, its task and the whole new process instance are saved once
                        // for each description point, not once per process.
                        DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);
                        divisionTask.getTaskResults().add(desktopSweepPointV2);
                        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                        runprocessInstance.getPoints().add(desktopSweepPointV2);
                        DefaultService.getProcessManagementService().saveProcessInstance(runprocessInstance,system);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }
}
