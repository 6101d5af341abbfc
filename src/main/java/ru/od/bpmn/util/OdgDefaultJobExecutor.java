/*
 * Returns the job executor's thread pool, first starting job execution when the pool does not
 * exist yet, so callers get the pool that start creates.
 */
package ru.od.bpmn.util;

import java.util.concurrent.ThreadPoolExecutor;

import org.camunda.bpm.engine.impl.jobexecutor.DefaultJobExecutor;

public class OdgDefaultJobExecutor extends DefaultJobExecutor
  {
    @Override
    public ThreadPoolExecutor getThreadPoolExecutor()
    {
        // Пул потоков создаётся при запуске выполнения заданий
        if (super.getThreadPoolExecutor() == null)
        {
            startExecutingJobs();
        }
        return super.getThreadPoolExecutor();
    }
  }
