// Stand-in for the host: the agent state of a managed computer (table ManagedComputer), written from the module's calls.
package com.adventnet.sym.server.admin;

import host.HostDB;

public class SoMUtil {
    private static final SoMUtil INSTANCE = new SoMUtil();

    public static SoMUtil getInstance() {
        return INSTANCE;
    }

    /** True while the computer is managed, its agent installed (MANAGED_STATUS 61). */
    public boolean isAgentInstalled(Long resourceId) throws Exception {
        return !HostDB.rows("SELECT 1 FROM ManagedComputer WHERE RESOURCE_ID = ? AND MANAGED_STATUS = ?", resourceId, SoMHandler.MANAGED).isEmpty();
    }
}
