// Stand-in for the host: the security modules' policies and their deployment, kept in the host's tables (Policy, PolicyToCustomerRel, ResourcePolicy; a collection's CfgDataToCollection, ConfigData, CFGDataToPolicy, FilterToCollection, Filter, FilterToCustomGroupRel, CollnToCustomerRel), written from the module's calls.
package com.me.smp.common.collections;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.smp.common.dataprovider.RBCAQueryProvider;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;
import host.HostDB;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A policy reaches a custom group through a collection: Policy - CFGDataToPolicy -
 * CfgDataToCollection (the collection's configuration) - FilterToCollection -
 * FilterToCustomGroupRel (the collection's target groups). Custom group categories: 2 dynamic,
 * 10 all managed computers (no member rows: every managed computer of its customer), 12 the
 * discovery-and-remediation group; group types: 1 computers, 2 users. MANAGED_STATUS 61 is a
 * managed computer.
 */
public class SMPPolicyDataProvider implements ISMPPolicyDataProvider {
    private static final SMPPolicyDataProvider INSTANCE = new SMPPolicyDataProvider();
    private static final int DISCOVERY_CONFIG = 2001;
    private static final int DISCOVERY_GROUP_CATEGORY = 12;
    private static final int CUSTOM_GROUP_TARGET = 101;
    private static final String POLICY_TO_GROUP = " FROM Policy p JOIN CFGDataToPolicy cp ON cp.POLICY_ID = p.POLICY_ID"
            + " JOIN CfgDataToCollection cc ON cc.CONFIG_DATA_ID = cp.CONFIG_DATA_ID"
            + " JOIN FilterToCollection fc ON fc.COLLECTION_ID = cc.COLLECTION_ID"
            + " JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID";

    public static SMPPolicyDataProvider getInstance() {
        return INSTANCE;
    }

    /** Policies with the custom groups they are deployed to; callers add their joins, criteria and columns. */
    public SelectQuery getPolicyCustomGroupAssociationQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Policy"));
        query.addJoin(new Join("Policy", "CFGDataToPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CFGDataToPolicy", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        return query;
    }

    /**
     * Fills the Policy row from the policy map (policyName, description, policyType, platformID,
     * actionType, currenttime, createdUserID, modifiedUserID). A new row takes them all, with
     * currenttime as created and modified time; a changed row keeps its type, creator and created
     * time, and keeps any value the map leaves blank.
     */
    public Row setPolicyRow(Row policyRow, HashMap<String, Object> policyBean, boolean isModify) {
        Object time = policyBean.get("currenttime");
        if (!isModify) {
            policyRow.set("POLICY_TYPE", policyBean.get("policyType"));
            policyRow.set("CREATED_TIME", time);
            policyRow.set("CREATED_BY", policyBean.get("createdUserID"));
            policyRow.set("IS_DELETED", Boolean.FALSE);
        }
        setGiven(policyRow, "POLICY_NAME", policyBean.get("policyName"), isModify);
        setGiven(policyRow, "DESCRIPTION", policyBean.get("description"), isModify);
        setGiven(policyRow, "PLATFORM_ID", policyBean.get("platformID"), isModify);
        setGiven(policyRow, "STATUS", policyBean.get("actionType"), isModify);
        setGiven(policyRow, "MODIFIED_TIME", time, isModify);
        setGiven(policyRow, "MODIFIED_BY", policyBean.get("modifiedUserID"), isModify);
        return policyRow;
    }

    private static void setGiven(Row row, String column, Object value, boolean keepOnBlank) {
        boolean blank = value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() <= 0 && !"STATUS".equals(column));
        if (!(keepOnBlank && blank)) {
            row.set(column, value);
        }
    }

    @Override
    public List<Long> getPolicyIDAssociatedToGroup(Long customGroupId, String policyType) {
        return HostDB.ids("SELECT DISTINCT p.POLICY_ID" + POLICY_TO_GROUP + " WHERE fg.GROUP_RESOURCE_ID = ? AND p.POLICY_TYPE = ? ORDER BY p.POLICY_ID",
                customGroupId, policyType);
    }

    /** For each custom group its policies of that type (an empty list when it has none). */
    public HashMap<Long, List<Long>> getPolicyIDAssociatedToGroup(List<Long> customGroupIds, String policyType) {
        HashMap<Long, List<Long>> policies = new LinkedHashMap<>();
        for (Long groupId : customGroupIds) {
            policies.put(groupId, getPolicyIDAssociatedToGroup(groupId, policyType));
        }
        return policies;
    }

    /** Index 0: each custom group's policies of that type; index 1: its collections with them. Every group has both entries. */
    public List<HashMap<Long, Set<Long>>> getPolicyIdAndCollnIdAssociatedToGroup(List<Long> customGroupIds, String policyType) {
        HashMap<Long, Set<Long>> policies = new LinkedHashMap<>();
        HashMap<Long, Set<Long>> collections = new LinkedHashMap<>();
        for (Long groupId : customGroupIds) {
            policies.put(groupId, new LinkedHashSet<>());
            collections.put(groupId, new LinkedHashSet<>());
            for (Object[] row : HostDB.rows("SELECT p.POLICY_ID, cc.COLLECTION_ID" + POLICY_TO_GROUP
                    + " WHERE fg.GROUP_RESOURCE_ID = ? AND p.POLICY_TYPE = ? ORDER BY p.POLICY_ID, cc.COLLECTION_ID", groupId, policyType)) {
                policies.get(groupId).add(toLong(row[0]));
                collections.get(groupId).add(toLong(row[1]));
            }
        }
        List<HashMap<Long, Set<Long>>> result = new ArrayList<>();
        result.add(policies);
        result.add(collections);
        return result;
    }

    /** The collection deploying a policy of that type to the custom group, or -1. */
    public Long getCollectionIDAssociatedToGroup(Long customGroupId, String policyType) {
        List<Long> collections = HostDB.ids("SELECT DISTINCT cc.COLLECTION_ID" + POLICY_TO_GROUP
                + " WHERE fg.GROUP_RESOURCE_ID = ? AND p.POLICY_TYPE = ? ORDER BY cc.COLLECTION_ID", customGroupId, policyType);
        return collections.isEmpty() ? -1L : collections.get(0);
    }

    /** As above, among the customer's collections. */
    public Long getCollectionIDAssociatedToGroup(Long customGroupId, Long customerId, String policyType) {
        List<Long> collections = HostDB.ids("SELECT DISTINCT cc.COLLECTION_ID" + POLICY_TO_GROUP
                + " JOIN CollnToCustomerRel cr ON cr.COLLECTION_ID = cc.COLLECTION_ID"
                + " WHERE fg.GROUP_RESOURCE_ID = ? AND cr.CUSTOMER_ID = ? AND p.POLICY_TYPE = ? ORDER BY cc.COLLECTION_ID",
                customGroupId, customerId, policyType);
        return collections.isEmpty() ? -1L : collections.get(0);
    }

    /** The customer's collections deploying a policy of that type to a dynamic group: COLLECTION_ID and GROUP_RESOURCE_ID each. */
    public List<HashMap<String, Object>> getCollectionIDsForDynamicCGs(Long customerId, String policyType) {
        Map<Long, HashMap<String, Object>> byCollection = new LinkedHashMap<>();
        for (Object[] row : HostDB.rows("SELECT cc.COLLECTION_ID, fg.GROUP_RESOURCE_ID" + POLICY_TO_GROUP
                + " JOIN CustomGroup cg ON cg.RESOURCE_ID = fg.GROUP_RESOURCE_ID JOIN CollnToCustomerRel cr ON cr.COLLECTION_ID = cc.COLLECTION_ID"
                + " WHERE cg.GROUP_CATEGORY = 2 AND cr.CUSTOMER_ID = ? AND p.POLICY_TYPE = ? ORDER BY cc.COLLECTION_ID, fg.GROUP_RESOURCE_ID",
                customerId, policyType)) {
            byCollection.computeIfAbsent(toLong(row[0]), id -> {
                HashMap<String, Object> collection = new HashMap<>();
                collection.put("COLLECTION_ID", id);
                collection.put("GROUP_RESOURCE_ID", toLong(row[1]));
                return collection;
            });
        }
        return new ArrayList<>(byCollection.values());
    }

    /** The custom groups the policy (of that type) is deployed to, each with its category. */
    public HashMap<Long, Integer> getCustomGroupDetailsAssociatedToPolicy(Long policyId, String policyType) {
        HashMap<Long, Integer> groups = new LinkedHashMap<>();
        for (Object[] row : HostDB.rows("SELECT DISTINCT fg.GROUP_RESOURCE_ID, cg.GROUP_CATEGORY" + POLICY_TO_GROUP
                + " JOIN CustomGroup cg ON cg.RESOURCE_ID = fg.GROUP_RESOURCE_ID WHERE p.POLICY_ID = ? AND p.POLICY_TYPE = ? ORDER BY 1",
                policyId, policyType)) {
            groups.put(toLong(row[0]), row[1] == null ? null : ((Number) row[1]).intValue());
        }
        return groups;
    }

    public List<Long> getCustomGroupIDAssociatedToPolicy(Long policyId, String policyType) {
        return getCGIdAssociatedToPolicy(Collections.singletonList(policyId), policyType);
    }

    /** The custom groups any of the policies (of that type) is deployed to. */
    public List<Long> getCGIdAssociatedToPolicy(List<Long> policyIds, String policyType) {
        if (policyIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>(policyIds);
        params.add(policyType);
        return HostDB.ids("SELECT DISTINCT fg.GROUP_RESOURCE_ID" + POLICY_TO_GROUP + " WHERE p.POLICY_ID IN (" + HostDB.marks(policyIds.size())
                + ") AND p.POLICY_TYPE = ? ORDER BY 1", params.toArray());
    }

    /**
     * The collections holding any of the policies. With markDeletable a collection that holds no
     * other policy maps to true (it goes with them); every other collection maps to false.
     */
    public HashMap<Long, Boolean> getCollectionAssociatedToPolicy(List<Long> policyIds, boolean markDeletable) {
        HashMap<Long, Boolean> collections = new LinkedHashMap<>();
        if (policyIds.isEmpty()) {
            return collections;
        }
        String in = HostDB.marks(policyIds.size());
        for (Long collectionId : HostDB.ids("SELECT DISTINCT cc.COLLECTION_ID FROM CfgDataToCollection cc JOIN CFGDataToPolicy cp ON cp.CONFIG_DATA_ID = cc.CONFIG_DATA_ID"
                + " WHERE cp.POLICY_ID IN (" + in + ") ORDER BY 1", policyIds.toArray())) {
            List<Object> params = new ArrayList<>();
            params.add(collectionId);
            params.addAll(policyIds);
            long others = toLong(HostDB.rows("SELECT COUNT(*) FROM CfgDataToCollection cc JOIN CFGDataToPolicy cp ON cp.CONFIG_DATA_ID = cc.CONFIG_DATA_ID"
                    + " WHERE cc.COLLECTION_ID = ? AND cp.POLICY_ID NOT IN (" + in + ")", params.toArray()).get(0)[0]);
            collections.put(collectionId, markDeletable && others == 0);
        }
        return collections;
    }

    /**
     * Deletes the customer's policies among those given, with their deployment and status rows.
     * True when every given policy was the customer's and is gone.
     */
    public boolean deletePolicy(List<Long> policyIds, Long customerId) {
        int deleted = 0;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.setAutoCommit(false);
            try {
                for (Long policyId : policyIds) {
                    if (toLong(HostDB.rows(conn, "SELECT COUNT(*) FROM PolicyToCustomerRel WHERE POLICY_ID = ? AND CUSTOMER_ID = ?", policyId, customerId).get(0)[0]) == 0) {
                        continue;
                    }
                    HostDB.execute(conn, "DELETE FROM CFGDataToPolicy WHERE POLICY_ID = ?", policyId);
                    HostDB.execute(conn, "DELETE FROM ResourcePolicy WHERE POLICY_ID = ?", policyId);
                    HostDB.execute(conn, "DELETE FROM PolicyToCustomerRel WHERE POLICY_ID = ?", policyId);
                    deleted += HostDB.execute(conn, "DELETE FROM Policy WHERE POLICY_ID = ?", policyId);
                }
                conn.commit();
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot delete policies " + policyIds, ex);
        }
        return deleted == policyIds.size();
    }

    /** Records who changed the policy and when; a null time keeps the stored one. */
    public void updatePolicyMeta(Long policyId, Long modifiedTime, Long modifiedBy) {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            if (modifiedTime == null) {
                HostDB.execute(conn, "UPDATE Policy SET MODIFIED_BY = ? WHERE POLICY_ID = ?", modifiedBy, policyId);
            } else {
                HostDB.execute(conn, "UPDATE Policy SET MODIFIED_BY = ?, MODIFIED_TIME = ? WHERE POLICY_ID = ?", modifiedBy, modifiedTime, policyId);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot update policy " + policyId, ex);
        }
    }

    /**
     * Whether every resource is a managed computer of the current customer that the security
     * add-ons manage, on one of the platforms, and that the current login may see.
     */
    public boolean isSecurityManagedResource(List<Long> resourceIds, List<Integer> platforms) {
        Set<Long> wanted = new LinkedHashSet<>(resourceIds);
        if (wanted.isEmpty()) {
            return true;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), new ArrayList<>(wanted), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)));
        query = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(query, platforms.toArray(new Integer[0]));
        query = RBCAQueryProvider.getInstance().getRBCAQueryUsingCG(query, AuthUtilAccessAPI.getInstance().getLoginID());
        try {
            return DataAccess.get(query).size("ManagedComputer") == wanted.size();
        } catch (DataAccessException ex) {
            throw new IllegalStateException("Cannot read the computers " + resourceIds, ex);
        }
    }

    /** The domains of the current customer's managed computers, with securityManagedOnly only those the security add-ons manage. */
    public Set<String> getManagedDomainNames(boolean securityManagedOnly) {
        Set<String> domains = new LinkedHashSet<>();
        for (Object[] row : HostDB.rows("SELECT DISTINCT r.DOMAIN_NETBIOS_NAME FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                + (securityManagedOnly ? " JOIN SecurityManagedResource s ON s.RESOURCE_ID = mc.RESOURCE_ID" : "")
                + " WHERE mc.MANAGED_STATUS = 61 AND r.CUSTOMER_ID = ? AND r.DOMAIN_NETBIOS_NAME IS NOT NULL ORDER BY 1",
                CustomerInfoUtil.getInstance().getCustomerId())) {
            domains.add(row[0].toString());
        }
        return domains;
    }

    /**
     * Each domain with the given resources found in it: a custom group is in the domains of its
     * members (the all-managed group: of its customer's managed computers), any other resource in
     * its own domain.
     */
    public HashMap<String, List<Long>> getDomainNameResourceMap(List<Long> resourceIds) {
        HashMap<String, List<Long>> domains = new LinkedHashMap<>();
        if (resourceIds == null) {
            return domains;
        }
        for (Long resourceId : resourceIds) {
            List<Object[]> found;
            if (HostDB.rows("SELECT RESOURCE_ID FROM CustomGroup WHERE RESOURCE_ID = ?", resourceId).isEmpty()) {
                found = HostDB.rows("SELECT DOMAIN_NETBIOS_NAME FROM Resource WHERE RESOURCE_ID = ? AND DOMAIN_NETBIOS_NAME IS NOT NULL", resourceId);
            } else {
                found = HostDB.rows("SELECT DISTINCT r.DOMAIN_NETBIOS_NAME FROM Resource r WHERE r.DOMAIN_NETBIOS_NAME IS NOT NULL"
                        + " AND (r.RESOURCE_ID IN (SELECT m.MEMBER_RESOURCE_ID FROM CustomGroupMemberRel m WHERE m.GROUP_RESOURCE_ID = ?)"
                        + " OR r.RESOURCE_ID IN (SELECT mc.RESOURCE_ID FROM ManagedComputer mc JOIN Resource mr ON mr.RESOURCE_ID = mc.RESOURCE_ID"
                        + " JOIN Resource gr ON gr.CUSTOMER_ID = mr.CUSTOMER_ID JOIN CustomGroup cg ON cg.RESOURCE_ID = gr.RESOURCE_ID"
                        + " WHERE cg.RESOURCE_ID = ? AND cg.GROUP_CATEGORY = 10 AND mc.MANAGED_STATUS = 61)) ORDER BY 1", resourceId, resourceId);
            }
            for (Object[] row : found) {
                domains.computeIfAbsent(row[0].toString(), d -> new ArrayList<>()).add(resourceId);
            }
        }
        return domains;
    }

    /** The customer's Policy rows, of that type unless it is null or blank. */
    public DataObject getPolicyMetaData(String policyType, Long customerId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Policy"));
        query.addJoin(new Join("Policy", "PolicyToCustomerRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Policy", "*"));
        Criteria criteria = new Criteria(Column.getColumn("PolicyToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        if (policyType != null && !policyType.trim().isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("Policy", "POLICY_TYPE"), policyType, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** Takes every policy out of the collection's configuration. */
    public void deleteConfigIDToPolicyMapping(Long collectionId) {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            HostDB.execute(conn, "DELETE FROM CFGDataToPolicy WHERE CONFIG_DATA_ID IN (SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?)", collectionId);
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot unlink the policies of collection " + collectionId, ex);
        }
    }

    /** The name of the user, or null for an unknown user. */
    public String getAppUserName(Long userId) {
        return DMUserHandler.getUserNameFromUserID(userId);
    }

    @Override
    public Long getCustomerIDFromCollection(Long collectionId) {
        List<Long> customers = HostDB.ids("SELECT CUSTOMER_ID FROM CollnToCustomerRel WHERE COLLECTION_ID = ? ORDER BY 1", collectionId);
        return customers.isEmpty() ? null : customers.get(0);
    }

    @Override
    public List<Long> getResourceIDsAssociatedToCollection(Long collectionId) {
        return HostDB.ids("SELECT DISTINCT fg.GROUP_RESOURCE_ID FROM FilterToCollection fc JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID"
                + " WHERE fc.COLLECTION_ID = ? ORDER BY 1", collectionId);
    }

    /**
     * configID: the collection's configuration. applyType: 1 for the discovery configuration
     * deployed to the discovery-and-remediation group (manual), else 2. targetType: 2 when every
     * target group holds users, else 1 (computers). platFormID: 2 when the target computers are
     * all Mac (OS_PLATFORM 2), else 1.
     */
    @Override
    public HashMap<String, Object> getCollectionMetaData(Long collectionId) {
        List<Long> configs = HostDB.ids("SELECT cd.CONFIG_ID FROM CfgDataToCollection cc JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID"
                + " WHERE cc.COLLECTION_ID = ? AND cd.CONFIG_ID IS NOT NULL ORDER BY 1", collectionId);
        if (configs.isEmpty()) {
            return null;
        }
        int configId = configs.get(0).intValue();
        List<Object[]> targets = HostDB.rows("SELECT cg.GROUP_TYPE, cg.GROUP_CATEGORY FROM FilterToCollection fc"
                + " JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID JOIN CustomGroup cg ON cg.RESOURCE_ID = fg.GROUP_RESOURCE_ID"
                + " WHERE fc.COLLECTION_ID = ?", collectionId);
        boolean userGroups = !targets.isEmpty();
        boolean discoveryGroup = false;
        for (Object[] target : targets) {
            userGroups &= target[0] != null && ((Number) target[0]).intValue() == 2;
            discoveryGroup |= target[1] != null && ((Number) target[1]).intValue() == DISCOVERY_GROUP_CATEGORY;
        }
        List<Long> platforms = HostDB.ids("SELECT DISTINCT c.OS_PLATFORM FROM Computer c WHERE c.OS_PLATFORM IS NOT NULL AND c.RESOURCE_ID IN ("
                + TARGET_COMPUTERS + ") ORDER BY 1", collectionId, collectionId);
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("configID", configId);
        meta.put("applyType", configId == DISCOVERY_CONFIG && discoveryGroup ? 1 : 2);
        meta.put("targetType", userGroups ? 2 : 1);
        meta.put("platFormID", platforms.size() == 1 && platforms.get(0) == 2L ? 2 : 1);
        return meta;
    }

    /** The computers of a collection's target groups (two parameters: the collection ID twice). */
    private static final String TARGET_COMPUTERS = "SELECT m.MEMBER_RESOURCE_ID FROM FilterToCollection fc"
            + " JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID JOIN CustomGroupMemberRel m ON m.GROUP_RESOURCE_ID = fg.GROUP_RESOURCE_ID"
            + " WHERE fc.COLLECTION_ID = ?"
            + " UNION SELECT mc.RESOURCE_ID FROM FilterToCollection fc JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID"
            + " JOIN CustomGroup cg ON cg.RESOURCE_ID = fg.GROUP_RESOURCE_ID JOIN Resource gr ON gr.RESOURCE_ID = cg.RESOURCE_ID"
            + " JOIN Resource r ON r.CUSTOMER_ID = gr.CUSTOMER_ID JOIN ManagedComputer mc ON mc.RESOURCE_ID = r.RESOURCE_ID"
            + " WHERE fc.COLLECTION_ID = ? AND cg.GROUP_CATEGORY = 10 AND mc.MANAGED_STATUS = 61";

    /**
     * The meta data rows of the customer's collections of the configuration that reach the
     * domain, for that target type, apply type and platform (see getCollectionMetaData(Long)):
     * Collection, CollnToCustomerRel, Policy, Filter and FilterToCustomGroupRel.
     */
    public DataObject getCollectionMetaData(Long customerId, String domainName, Integer targetType, Integer applyType, Integer platformId,
                                            Integer configId, Long resourceId, Integer targetResourceType) throws DataAccessException {
        List<Long> matching = new ArrayList<>();
        for (Long collectionId : HostDB.ids("SELECT cr.COLLECTION_ID FROM CollnToCustomerRel cr JOIN CfgDataToCollection cc ON cc.COLLECTION_ID = cr.COLLECTION_ID"
                + " JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID WHERE cr.CUSTOMER_ID = ? AND cd.CONFIG_ID = ? ORDER BY 1", customerId, configId)) {
            HashMap<String, Object> meta = getCollectionMetaData(collectionId);
            if (meta != null && meta.get("targetType").equals(targetType) && meta.get("applyType").equals(applyType)
                    && getDomainNameResourceMap(getResourceIDsAssociatedToCollection(collectionId)).containsKey(domainName)) {
                matching.add(collectionId);
            }
        }
        SelectQuery query = DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerId, domainName, targetType, applyType, platformId, resourceId);
        query = getTargetBasedCollectionMetaDataQuery(query, configId, resourceId, targetResourceType, platformId);
        Column collection = Column.getColumn(collectionTable(query).getTableAlias(), "COLLECTION_ID");
        query.setCriteria(query.getCriteria().and(new Criteria(collection, matching, QueryConstants.IN)));
        return DataAccess.get(query);
    }

    /**
     * Joins onto a collection query (one with table Collection) what the collections deploy:
     * their configuration (only configId), policies and targets. Targets of type 101 are custom
     * groups (only resourceId when it is positive); this host keeps no other kind, so any other
     * target type matches nothing. A platform keeps the collections whose target groups hold a
     * computer of that OS platform, or hold users.
     */
    public SelectQuery getTargetBasedCollectionMetaDataQuery(SelectQuery query, Integer configId, Long resourceId, Integer targetResourceType, Integer platformId) {
        String collection = collectionTable(query).getTableAlias();
        query.addJoin(new Join(collection, "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "CFGDataToPolicy", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CFGDataToPolicy", "Policy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(collection, "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Policy", "*"));
        query.addSelectColumn(Column.getColumn("Filter", "*"));
        query.addSelectColumn(Column.getColumn("FilterToCustomGroupRel", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL);
        if (targetResourceType == null || targetResourceType != CUSTOM_GROUP_TARGET) {
            criteria = criteria.and(new Criteria(Column.getColumn(collection, "COLLECTION_ID"), new ArrayList<Long>(), QueryConstants.IN));
        }
        if (resourceId != null && resourceId > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        }
        if (platformId != null) {
            List<Long> onPlatform = HostDB.ids("SELECT DISTINCT fc.COLLECTION_ID FROM FilterToCollection fc JOIN FilterToCustomGroupRel fg ON fg.FILTER_ID = fc.FILTER_ID"
                    + " JOIN CustomGroup cg ON cg.RESOURCE_ID = fg.GROUP_RESOURCE_ID WHERE cg.GROUP_TYPE = 2"
                    + " OR EXISTS (SELECT 1 FROM Computer c JOIN CustomGroupMemberRel m ON m.MEMBER_RESOURCE_ID = c.RESOURCE_ID"
                    + " WHERE m.GROUP_RESOURCE_ID = cg.RESOURCE_ID AND c.OS_PLATFORM = ?)"
                    + " OR (cg.GROUP_CATEGORY = 10 AND EXISTS (SELECT 1 FROM Computer c JOIN Resource r ON r.RESOURCE_ID = c.RESOURCE_ID"
                    + " JOIN Resource gr ON gr.CUSTOMER_ID = r.CUSTOMER_ID WHERE gr.RESOURCE_ID = cg.RESOURCE_ID AND c.OS_PLATFORM = ?))"
                    + " ORDER BY 1", platformId, platformId);
            criteria = criteria.and(new Criteria(Column.getColumn(collection, "COLLECTION_ID"), onPlatform, QueryConstants.IN));
        }
        query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
        return query;
    }

    private static Table collectionTable(SelectQuery query) {
        for (Table table : query.getTableList()) {
            if ("Collection".equalsIgnoreCase(table.getTableName())) {
                return table;
            }
        }
        throw new IllegalArgumentException("The query has no Collection table");
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
