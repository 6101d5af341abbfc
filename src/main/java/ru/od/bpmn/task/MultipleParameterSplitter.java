/*
 * Splits the newest multi-parameter result of one point into single-parameter results under
 * another point. The source point, target division and target point ids come from process
 * variables. For each selected parameter a new result is stored, wrapped in a new DivisionTask for
 * the division and linked to that division's existing task in the instance. The split runs once:
 * if the existing task already has created tasks the routine returns. Every exception is logged
 * and swallowed, so the engine never sees a failure here.
 */
package ru.od.bpmn.task;

import java.io.IOException;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

public class MultipleParameterSplitter extends OdgExternalTask {
    @Override
    public void odgExecutionRoutine(DelegateExecution execution) {

        try {
            // Prefixing "" turns a missing variable into the text "null"; parsing it then throws
            // NumberFormatException, which the outer catch logs.
            String parameterFromId = "" + execution.getVariable("parameter_from_id");
            String divisionId = "" + execution.getVariable("division_id");
            String parameterToId = "" + execution.getVariable("parameter_to_id");

            Point pointFrom = DefaultService.getPointManagementService().getPointById(Long.parseLong(parameterFromId));
            Division divisionToCreate = DefaultService.getDivisionManagementService().getDivisionById(Long.parseLong(divisionId));
            Point parameterTo = DefaultService.getPointManagementService().getPointById(Long.valueOf(parameterToId));

            // Keeps the source point's result with the largest id.
            DesktopSweepPointV2 result = processInstance.getPoints().stream().filter(x -> x.getParentPoint().equals(pointFrom))
                    .sorted((x, y) -> (int) (y.getId() - x.getId()))
                    .findFirst().orElse(null);

            DivisionTask taskToInsert =
                    processInstance.getTasks().stream().filter(x -> x.getDivision().equals(divisionToCreate)).findFirst().orElse(null);

            // A null result or a null taskToInsert throws NullPointerException here or in the next
            // check, and the outer catch logs it.
            FieldUser maker = result.getMaker();

            // Guards against splitting again when this step runs a second time for the same
            // instance.
            if (!taskToInsert.getCreatedDivisionTasks().isEmpty())
                return;

            MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(maker);
            for (ParameterStringParameters parameterStringParameters
                    : result.getSelectedParameters()) {

                DesktopSweepPointV2 resultV = new DesktopSweepPointV2();
                resultV.setMaker(maker);
                resultV.setParentPoint(parameterTo);
                resultV.getSelectedParameters().add(parameterStringParameters);

                // An IOException from addNewResult skips creating the task for that parameter, and
                // the loop goes on with the next one.
                try {
                    DefaultService.getResultManagementService().addNewResult(resultV, parameterTo, masterUser);
                    DivisionTask divisionTask = new DivisionTask();
                    divisionTask.setDivision(divisionToCreate);
                    divisionTask.getTaskResults().add(resultV);
                    DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                    taskToInsert.getCreatedDivisionTasks().add(divisionTask);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The parent task is saved on every pass, including a pass where the IOException
                // was caught.
                DefaultService.getProcessManagementService().saveDivisionTask(taskToInsert);
            }
        } catch (Exception exception) {
            // The exception fills the placeholder, and the routine then completes normally.
            logger.error("error during parameter splitting {} ",exception);
        }
    }
}
