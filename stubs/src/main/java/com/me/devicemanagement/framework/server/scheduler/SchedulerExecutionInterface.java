// Stand-in for the host: a task the scheduler runs, given the task's properties.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {
    void executeTask(Properties props);
}
