// Stand-in for the host: switches named scheduled tasks on and off, written from the module's calls.
package com.me.dc.server.factory;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;

/**
 * The state lives in the host's scheduler (SchedulerAPI), the one that runs the named schedules,
 * so a task switched off here does not run.
 */
public class DCSchedulerAPI {

    public void setSchedulerState(boolean enabled, String taskName) {
        SchedulerAPI.getInstance().setSchedulerState(enabled, taskName);
    }
}
