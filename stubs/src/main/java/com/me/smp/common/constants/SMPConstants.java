// Stand-in for the host: constants of the security modules, written from the module's calls.
package com.me.smp.common.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SMPConstants {
    /** The administrator role of each security module, by module name. */
    public static final Map<String, String> SMP_MODULE_ADMINS;

    static {
        Map<String, String> admins = new LinkedHashMap<>();
        admins.put("ApplicationControl", "AppCtrl_Admin");
        SMP_MODULE_ADMINS = Collections.unmodifiableMap(admins);
    }
}
