// Stand-in for the host: facts about the criteria of dynamic custom groups, written from the module's calls.
package com.me.dc.customgroup.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicCustomGroupUtil {

    /**
     * For each group, whether its criteria include ones the host cannot show as rows. This host
     * keeps a dynamic group's members only as rows (CustomGroupMemberRel) and stores no criteria,
     * so no group has such criteria: every ID maps to false.
     */
    public static Map<Long, Boolean> checkDynamicCGContainsNonVisibleCriteria(List<Long> customGroupIDs) {
        Map<Long, Boolean> result = new HashMap<>();
        if (customGroupIDs != null) {
            for (Long customGroupID : customGroupIDs) {
                result.put(customGroupID, Boolean.FALSE);
            }
        }
        return result;
    }
}
