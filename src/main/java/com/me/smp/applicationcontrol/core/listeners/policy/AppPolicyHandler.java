/*
 * Dispatches app control policy associate, modify and de-associate notifications to registered
 * AppPolicyListener objects. The listeners are held in a static list reached through a
 * holder-class singleton. invokeAppPolicyListeners selects the callback from the operation code
 * and calls every listener in the order it was added. No method here removes a listener.
 */
package com.me.smp.applicationcontrol.core.listeners.policy;

import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AppPolicyHandler {

    private static AppPolicyHandler appPolicyHandler = null;
    protected static Logger logger = Logger.getLogger("APILogger");

    /**
     * Raw list of AppPolicyListener objects; a listener registered twice is notified twice per
     * event.
     */
    protected static List appPolicyListenerList = new ArrayList();

    private AppPolicyHandler() {

    }

    /**
     * Holder class: INSTANCE is created on the first getInstance call, and class initialization
     * makes that happen once.
     */
    private static class SingletonClass {
        private static final AppPolicyHandler INSTANCE = new AppPolicyHandler();
    }

    public static AppPolicyHandler getInstance() {
        return AppPolicyHandler.SingletonClass.INSTANCE;
    }

    public void addAppPolicyListener(AppPolicyListener listener) {
        appPolicyListenerList.add(listener);
    }

    public void invokeAppPolicyListeners(AppPolicyEvent appPolicyEvent,int operation) {
            // The count is taken once before looping. An operation value other than the three
            // constants reaches no listener.
            int length = appPolicyListenerList.size();
            if (operation == AppCtrlConstants.APP_POLICY_ASSOCIATE) {
                for (int i = 0; i < length; i++) {
                    AppPolicyListener listener = (AppPolicyListener) appPolicyListenerList.get(i);
                    listener.associateAppCtrlPolicy(appPolicyEvent);
                }
            } else if(operation == AppCtrlConstants.APP_POLICY_MODIFY) {
                for (int i = 0; i < length; i++) {
                    AppPolicyListener listener = (AppPolicyListener) appPolicyListenerList.get(i);
                    listener.modifyAppCtrlPolicy(appPolicyEvent);
                }
            } else if(operation == AppCtrlConstants.APP_POLICY_DEASSOCIATE) {
                for (int i = 0; i < length; i++) {
                AppPolicyListener listener = (AppPolicyListener) appPolicyListenerList.get(i);
                listener.deAssociateAppCtrlPolicy(appPolicyEvent);
                }
            }
    }
}
