// Stand-in for the host: hands out the host's own service objects, written from the module's calls.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.security.CryptoAPI;

public class ApiFactoryProvider {
    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AuthUtilAccessAPI.getInstance();
    }

    public static CryptoAPI getCryptoAPI() {
        return CryptoAPI.getInstance();
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FileAccessAPI.getInstance();
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SchedulerAPI.getInstance();
    }
}
