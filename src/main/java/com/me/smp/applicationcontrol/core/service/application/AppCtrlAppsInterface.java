/*
 * Contract shared by the executable and store-app handlers for finding, counting and deleting
 * application request records. Requests can be selected by policy, or by rule type, application
 * IDs, custom group, customer, request type and vendor verification.
 */
package com.me.smp.applicationcontrol.core.service.application;

import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface AppCtrlAppsInterface {
		public void deleteRequestedApps(Long policyID);
		
		
		/*
		 * Rule types 2, 3 and 4 are executable rules, 9 is store apps.
		 */
		public SelectQuery getReqAppsQueryForCG(Integer ruleType, Long ID, Long cgID, Long customerID, Integer requestType, Integer isVerified);
		
		public DerivedTable getDerivedResListForRequestedApp(Long cgId,Long customerId , Integer requestType, String modeBy);
		
		public boolean deleteRequestedApps(Integer ruleType, List id, Long cgID, Long customerID, Integer requestType, Integer isVerified);
}
