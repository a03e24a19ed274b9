// Stand-in for the host: the scheduler. Named schedules keep their task class and enabled state;
// a schedule runs when the host asks for it by name (runSchedule), and tasks handed in by class
// name run on a worker thread.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");
    private static final SchedulerAPI INSTANCE = new SchedulerAPI();
    private final Map<String, Map> schedules = new ConcurrentHashMap<>();
    private final Map<String, Boolean> states = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static SchedulerAPI getInstance() {
        return INSTANCE;
    }

    public boolean isScheduleCreated(String schedulerName) {
        return schedules.containsKey(schedulerName);
    }

    public void createScheduler(HashMap scheduleProps) {
        String name = (String) scheduleProps.get("schedulerName");
        schedules.put(name, new HashMap(scheduleProps));
        states.putIfAbsent(name, SchedulerConstants.ENABLE);
    }

    public void setSchedulerState(Boolean state, String schedulerName) {
        states.put(schedulerName, state);
    }

    public Boolean getSchedulerState(String schedulerName) {
        return states.get(schedulerName);
    }

    public Set<String> getScheduleNames() {
        return schedules.keySet();
    }

    /** Runs a named schedule's task now, as its time would; a disabled schedule does not run. */
    public boolean runSchedule(String schedulerName) throws Exception {
        Map props = schedules.get(schedulerName);
        if (props == null || !Boolean.TRUE.equals(states.get(schedulerName))) {
            return false;
        }
        Properties taskProps = new Properties();
        taskProps.put("taskName", props.get("taskName"));
        runTask((String) props.get("className"), taskProps);
        return true;
    }

    public void executeAsynchronously(String className, HashMap taskInfoMap, Properties taskProps) {
        worker.submit(() -> {
            try {
                runTask(className, taskProps);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Task " + taskInfoMap.get("taskName") + " failed", ex);
            }
        });
    }

    public void executeAsynchronousWithDelay(String className, HashMap taskInfoMap, Properties taskProps) {
        executeAsynchronously(className, taskInfoMap, taskProps);
    }

    public void runTask(String className, Properties taskProps) throws Exception {
        SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className)
                .getDeclaredConstructor().newInstance();
        task.executeTask(taskProps);
    }

    /** Waits until every task handed in so far has run. */
    public void awaitIdle() throws Exception {
        worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }
}
