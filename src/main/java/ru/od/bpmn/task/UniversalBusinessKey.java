/*
 * Gives the current process instance a business key of the form |N/YY|. YY is the current year
 * modulo 100, and N is one past the highest counter already used with that YY by instances of the
 * same template. Instances whose batch number already starts with | keep it, so the key is
 * assigned once.
 */
package ru.od.bpmn.task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.test_execution_tasks.ExampleExecutionTask;
import ru.selreria.odgassist.service.DefaultService;

public class UniversalBusinessKey extends OdgExternalTask {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(ExampleExecutionTask.class);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

    @Override
    public void odgExecutionRoutine(DelegateExecution delegateExecution) {
        Calendar calendar = Calendar.getInstance();
        int yearNumber = calendar.get(Calendar.YEAR)%100;

        if (processInstance.getBatchNumber() == null || !processInstance.getBatchNumber().startsWith("|")){

            // Every instance of the template created up to now is scanned, and only keys ending in
            // /YY| count, so the counter restarts at 1 for each new YY. With YY equal to 7, keys
            // |3/7| and |12/7| reduce to 3 and 12, so this process gets |13/7|.
            int currentCount = DefaultService.getProcessManagementService().getProcessInstanceByProcessTemplateAndCreationDateBetween(processInstance.getTemplate(), new Date(0),new Date()).stream()
                    .filter(a->a.getBatchNumber()!=null)
                    .map(a->a.getBatchNumber())
                    .filter(a->a.endsWith("/"+yearNumber+'|'))
                    .map(a -> a.replace("/"+yearNumber+'|',""))
                    .map(a->a.replace("|",""))
                    .mapToInt(a->{
                        // A counter that fails to parse counts as 0, so it cannot raise the
                        // maximum.
                        try{
                            return Integer.parseInt(a.trim());
                        }catch (Exception e){
                            return 0;
                        }
                    }).max().orElse(0);
            // %d adds no zero padding, so a counter or a YY below 10 is written with one digit.
            processInstance.setBatchNumber(String.format("|%d/%d|",currentCount+1,yearNumber));
            DefaultService.getProcessManagementService().update(processInstance);
        }
    }
}
