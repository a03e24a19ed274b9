// Stand-in for the host: per-customer directory settings, kept as customer parameters, written from the module's calls.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;

public class SoMADUtil {
    /** Customer parameter that says whether agents must identify their computer by a unique value. */
    private static final String UNIQUE_ID_PARAM = "UNIQUE_ID_ENABLED";
    private static final SoMADUtil INSTANCE = new SoMADUtil();

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    public boolean getUniqueIDStatus(Long customerId) throws Exception {
        return Boolean.parseBoolean(CustomerParamsHandler.getInstance().getParameterValue(UNIQUE_ID_PARAM, customerId));
    }
}
