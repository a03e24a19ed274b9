/*
 * Fans out app group add, modify and delete notifications to registered AppGroupListener objects.
 * The listeners live in a static list shared by the holder-class singleton and the static remove
 * method. invokeAppGroupListeners picks the callback from the operation code and calls each
 * listener in the order it was added.
 */
package com.me.smp.applicationcontrol.core.listeners.appgroup;

import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AppGroupHandler {

    private static AppGroupHandler appGroupHandler = null;
    protected static Logger logger = Logger.getLogger("AppCtrlLogger");

    /**
     * Raw list of AppGroupListener objects with no duplicate check, so a listener added twice is
     * called twice for each event.
     */
    protected static List appGroupListenerList = new ArrayList();

    private AppGroupHandler() {

    }

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees it is created once.
     */
    private static class SingletonClass {
        private static final AppGroupHandler INSTANCE = new AppGroupHandler();
    }

    public static AppGroupHandler getInstance() {
        return AppGroupHandler.SingletonClass.INSTANCE;
    }

    public void addAppGroupListener(AppGroupListener listener) {
        appGroupListenerList.add(listener);
    }

    public static void removeAppGroupListener(AppGroupListener listener) {
        appGroupListenerList.remove(listener);
    }

    public void invokeAppGroupListeners(AppGroupEvent appGroupEvent,int operation) {
        // The size is read once before the loop runs. An operation value that matches none of the
        // three constants calls no listener at all.
        int length = appGroupListenerList.size();
        if (operation == AppCtrlConstants.APP_GROUP_ADDED) {
            for (int i = 0; i < length; i++) {
                AppGroupListener listener = (AppGroupListener) appGroupListenerList.get(i);
                listener.createAppGroup(appGroupEvent);
            }
        } else if(operation == AppCtrlConstants.APP_GROUP_MODIFIED) {
            for (int i = 0; i < length; i++) {
                AppGroupListener listener = (AppGroupListener) appGroupListenerList.get(i);
                listener.modifyAppGroup(appGroupEvent);
            }
        } else if(operation == AppCtrlConstants.APP_GROUP_DELETED) {
            for (int i = 0; i < length; i++) {
                AppGroupListener listener = (AppGroupListener) appGroupListenerList.get(i);
                listener.deleteAppGroup(appGroupEvent);
            }
        }
    }

}
