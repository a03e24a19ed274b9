// Stand-in for the host: the event log; hands on to the host's util DCEventLogUtil, written from the module's calls.
package com.me.devicemanagement.framework.server.eventlog;

import java.util.HashMap;

public class DCEventLogUtil {
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(int eventId, String userName, HashMap eventData, String remarksKey, Object remarksArgs, boolean isI18N) {
        com.adventnet.sym.server.util.DCEventLogUtil.getInstance().addEvent(eventId, userName, eventData, remarksKey, remarksArgs, isI18N);
    }
}
