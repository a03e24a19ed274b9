// Stand-in for the host: the calls the host makes into the application-control module, written from the module's calls.
package com.me.dc.server.factory.smp;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/** Registered with DCApiFactoryProvider.registerAppCtrlAPI. */
public interface AppCtrlAPIFactory {

    Boolean deleteAppCtrlPolicy(List<Long> policyIDs, Long customerID, String policyType);

    void generateACMetaData(Long customerID, Long collectionID, int osType, HashMap<String, List<Long>> domainResourceMap, Integer targetType, Integer applyType, Integer platFormID, Integer configId, int targetResourceType);

    void changeAppCtrlSchedulerState(boolean status);

    void modifyAgentSettings(String mode);

    Properties getServerInfo();
}
