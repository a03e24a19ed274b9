// Stand-in for the host: small lookups on the host's computer tables, written from the module's calls.
package com.me.dc.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class CoreDBUtil {

    /** The computer's platform (Computer.OS_PLATFORM); null when the host knows no such computer. */
    public static Integer getOperatingSystemType(Long resourceID) {
        try {
            DataObject computerDO = DataAccess.get("Computer",
                    new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            if (computerDO == null || computerDO.isEmpty()) {
                return null;
            }
            Object platform = computerDO.getFirstValue("Computer", "OS_PLATFORM");
            return platform == null ? null : ((Number) platform).intValue();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the platform of computer " + resourceID, ex);
        }
    }
}
