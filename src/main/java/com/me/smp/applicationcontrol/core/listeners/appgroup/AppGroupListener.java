/*
 * Callbacks that AppGroupHandler invokes when an app group is added, modified or deleted.
 */
package com.me.smp.applicationcontrol.core.listeners.appgroup;

public interface AppGroupListener {

    public void createAppGroup(AppGroupEvent customGroupEvent);
    public void modifyAppGroup(AppGroupEvent customGroupEvent);
    public void deleteAppGroup(AppGroupEvent customGroupEvent);

}
