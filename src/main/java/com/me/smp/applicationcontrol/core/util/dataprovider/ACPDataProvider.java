/*
 * Works out which operating-system platforms an application-control policy covers by querying the
 * policy, its application groups and their PLATFORM_ID values. osPlatformCollectionContains drives
 * the work. It fetches app-group platform rows by collection ID or by policy ID and folds them
 * into one platform code. When no such rows exist, it falls back to the policy types attached to
 * the collection. Each query method builds a SelectQuery, logs its SQL at debug level, runs it
 * through SyMUtil's persistence, and returns null instead of throwing when anything fails.
 */
package com.me.smp.applicationcontrol.core.util.dataprovider;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Logger;

public class ACPDataProvider implements IACPDataProvider {

    private static final String SOURCE_CLASS = "ACPDataProvider";

    private static final Logger SM_LOGGER = Logger.getLogger("AppCtrlLogger");

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ACPDataProvider acpDataProvider = null;
    private static Persistence persistence = null;

    private ACPDataProvider() {
    }

    public static ACPDataProvider getInstance() {
        if (acpDataProvider == null) {
            acpDataProvider = new ACPDataProvider();
        }
        return acpDataProvider;
    }

    /**
     * Returns -1 when nothing matches or any step throws. For example, a lookup returns null for
     * an ID below 1, the isEmpty call then fails inside the try, and value stays -1.
     */
    @Override
    public int osPlatformCollectionContains(final Long collectionID, final boolean isCollnId) { // Windows - 1, Mac - 2
        final String sourceMethod = "osPlatformCollectionContains"; // NO I18N

        boolean isWindows = false;
        boolean isMac = false;
        int value = -1;

        try {
            DataObject appGrpDO = null;
            // isCollnId picks whether collectionID is read as a collection ID or as a policy ID;
            // both lookups filter on the AppGroup policy type.
            if (isCollnId) {
                appGrpDO = ACPDataProvider.getInstance().getAppGrpPlatformData(collectionID, "AppGroup");
            } else {
                appGrpDO = ACPDataProvider.getInstance().getAppGrpPlatformDataFromPolicy(collectionID, "AppGroup");
            }

            if (!appGrpDO.isEmpty()) {
                Iterator appGrpIterator = appGrpDO.getRows("ApplicationGroupDetails");

                // Example: rows with PLATFORM_ID 2 then 1 set value to 2, then to 1, then to 4
                // once both flags are true. Rows holding only 1s leave value at 1, and any other
                // ID changes nothing.
                while (appGrpIterator.hasNext()) { // Stops once both windows and mac are found

                    Row policyRow = (Row) appGrpIterator.next();
                    Integer platform = (Integer) policyRow.get("PLATFORM_ID");
                    if (platform.intValue() == 1) {
                        value = 1;
                        isWindows = true;
                    }
                    if(platform.intValue() == 2){
                        value = 2;
                        isMac = true;
                    }
                    if(isWindows && isMac){
                        value = 4;
                        break;
                    }
                }
            } else {
                // Fallback for when the app-group lookup returns no rows; this query treats the
                // argument as a collection ID whichever way isCollnId was set.
                appGrpDO = ACPDataProvider.getInstance().getPolicyTypeFromColln(collectionID);
                if (!appGrpDO.isEmpty()) {        //If Collection is associated with policy.
                    Iterator appGrpIterator = appGrpDO.getRows("Policy");
                    while (appGrpIterator.hasNext()) {
                        Row policyRow = (Row) appGrpIterator.next();
                        String policyType = (String) policyRow.get("POLICY_TYPE");
                        // Only these two policy types yield a code, 1; any other type leaves value
                        // at -1.
                        if(policyType != null && (policyType.equals("DiscoveryAndRemediation") || policyType.equals("ACPTemporaryAccess"))){
                            value = 1;       //Windows alone will be there
                        }
                    }
                }
            }

        } catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }
        return value;
    }

    @Override
    public DataObject getAppGrpPlatformData(final Long collectionID, final String policyType) {
        final String sourceMethod = "getPolicyDeployData";
        final String baseTable = "Policy";

        DataObject policyDO = null;

        try {
            // IDs below 1 return null without querying; a null ID fails on unboxing here and also
            // ends as null through the catch.
            if (collectionID < 1) {
                return null;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));

            // CFGDataToPolicy to policy
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));
            //policy to ApplicationPolicyToGroupRel
            selectQuery.addJoin(new Join(baseTable, "ApplicationPolicyToGroupRel", new String[] { "POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));
            //ApplicationPolicyToGroupRel to ApplicationGroupDetails
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));


            Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionID, 0);

            criteria = criteria.and(new Criteria(new Column(baseTable, "POLICY_TYPE"), policyType, 0));

            selectQuery.setCriteria(criteria);

            //Select columns
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "PLATFORM_ID"));


            // The SQL text is built only for the debug log; the query itself runs through
            // persistence below.
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.debug(SM_LOGGER, SOURCE_CLASS, sourceMethod, "SQL : " + sql);

            policyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }

        return policyDO;
    }

    /**
     * Uses the same first two joins as getAppGrpPlatformData, but without the policy-type filter
     * or the app-group tables. It returns POLICY_ID and POLICY_TYPE for the policies linked to the
     * collection, which the platform fallback then scans.
     */
    public DataObject getPolicyTypeFromColln(final Long collectionID) {
        final String sourceMethod = "getPolicyTypeFromColln";
        final String baseTable ="Policy";

        DataObject policyDO = null;

        try {
            if (collectionID < 1) {
                return null;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            selectQuery.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));

            // CFGDataToPolicy to policy
            selectQuery.addJoin(new Join("CFGDataToPolicy", baseTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));


            Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionID, 0);

            selectQuery.setCriteria(criteria);

            //Select columns
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_TYPE"));


            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.debug(SM_LOGGER, SOURCE_CLASS, sourceMethod, "SQL : " + sql);

            policyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }

        return policyDO;
    }

    @Override

    public DataObject getAppGrpPlatformDataFromPolicy(final Long policyID, final String policyType) {
        final String sourceMethod = "getPolicyDeployDatafromPolicyId";

        DataObject policyDO = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Policy"));

            selectQuery.addJoin(new Join("Policy", "ApplicationPolicyToGroupRel", new String[]{"POLICY_ID"}, new String[]{"APP_POLICY_ID"}, 2));

            //ApplicationPolicyToGroupRel to ApplicationGroupDetails
            selectQuery.addJoin(new Join("ApplicationPolicyToGroupRel", "ApplicationGroupDetails", new String[] { "APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));


            Criteria criteria = new Criteria(new Column("Policy", "POLICY_ID"), policyID, 0);

            criteria = criteria.and(new Criteria(new Column("Policy", "POLICY_TYPE"), policyType, 0));

            selectQuery.setCriteria(criteria);

            //Select columns
            selectQuery.addSelectColumn(new Column("Policy", "POLICY_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "APP_GROUP_ID"));
            selectQuery.addSelectColumn(new Column("ApplicationGroupDetails", "PLATFORM_ID"));


            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            SyMLogger.debug(SM_LOGGER, SOURCE_CLASS, sourceMethod, "SQL : " + sql);

            policyDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            SyMLogger.error(SM_LOGGER, SOURCE_CLASS, sourceMethod, "Exception : ", e);
        }

        return policyDO;
    }
}
