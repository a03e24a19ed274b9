// Stand-in for the host: what a security module reports about its use of a custom group, written from the module's calls.
package com.me.smp.common.service;

import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;

public interface SMPCGDeployments {

    /** The module's use of the group, or null when the caller may not see the module. */
    CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID);
}
