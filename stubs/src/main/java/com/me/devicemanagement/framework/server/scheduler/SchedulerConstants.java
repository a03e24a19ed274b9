// Stand-in for the host: the scheduler's state values.
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {
    public static final Boolean ENABLE = Boolean.TRUE;
    public static final Boolean DISABLE = Boolean.FALSE;
}
