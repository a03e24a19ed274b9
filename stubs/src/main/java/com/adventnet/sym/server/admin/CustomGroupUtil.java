// Stand-in for the host: custom groups (tables Resource, CustomGroup, CustomGroupMemberRel), their operations, and the listeners told when a group changes or is deleted, written from the module's calls.
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;
import host.HostDB;
import host.HostEvents;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupUtil {
    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");
    private static final CustomGroupUtil INSTANCE = new CustomGroupUtil();
    private static final int GROUP_RESOURCE_TYPE = 101;
    private static final int STATIC_CATEGORY = 1;
    private static final int DISCOVERY_AND_REMEDIATION_CATEGORY = 12;
    /** CustomGroup.MEMBERSHIP_TYPE of a group whose members are chosen by hand (5 to 7 are directory-based). */
    private static final int STATIC_MEMBERSHIP = 1;
    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomGroupUtil getInstance() {
        return INSTANCE;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }

    /** Whether a group of that name and type ("Computer" or "User") exists, for the customer or, with null, for any customer. */
    public Boolean checkIfExist(String groupName, Long customerId, String groupType) {
        String sql = "SELECT COUNT(*) FROM CustomGroup cg JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID WHERE r.NAME = ? AND cg.GROUP_TYPE = ?"
                + (customerId == null ? "" : " AND r.CUSTOMER_ID = ?");
        List<Object[]> rows = customerId == null ? HostDB.rows(sql, groupName, groupTypeId(groupType)) : HostDB.rows(sql, groupName, groupTypeId(groupType), customerId);
        return ((Number) rows.get(0)[0]).longValue() > 0;
    }

    /** The ID of the customer's group of that name in that domain, or null when there is none. */
    public Long getGroupResourceId(String groupName, Long customerId, String domainName) {
        List<Object[]> rows = HostDB.rows("SELECT r.RESOURCE_ID FROM Resource r JOIN CustomGroup cg ON cg.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE r.NAME = ? AND r.CUSTOMER_ID = ? AND r.DOMAIN_NETBIOS_NAME = ? ORDER BY r.RESOURCE_ID", groupName, customerId, domainName);
        return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).longValue();
    }

    /** Adds the group with its members and gives its ID. */
    public Long addGroup(CustomGroupDetails details) {
        int category = Boolean.TRUE.equals(details.isDiscoveryAndRemediationCG) ? DISCOVERY_AND_REMEDIATION_CATEGORY : STATIC_CATEGORY;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            Long groupId = HostDB.insert(conn, "INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, CUSTOMER_ID, RESOURCE_TYPE) VALUES (?, ?, ?, ?)", "RESOURCE_ID",
                    details.groupName, details.domainName, details.customerId, GROUP_RESOURCE_TYPE);
            HostDB.execute(conn, "INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY, MEMBERSHIP_TYPE) VALUES (?, ?, ?, ?)", groupId, details.groupType, category,
                    STATIC_MEMBERSHIP);
            addMembers(conn, groupId, memberList(details.resourceIds));
            LOGGER.log(Level.INFO, "Custom group {0} added as {1}", new Object[]{details.groupName, groupId});
            return groupId;
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot add custom group " + details.groupName, ex);
        }
    }

    /** Renames the group given by resourceIdStr, sets its members to resourceIds (when given) and tells the listeners. */
    public void updateGroup(CustomGroupDetails details) {
        Long groupId = Long.valueOf(details.resourceIdStr);
        CustomGroupEvent before = readGroup(groupId);
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            if (details.groupName != null) {
                HostDB.execute(conn, "UPDATE Resource SET NAME = ? WHERE RESOURCE_ID = ?", details.groupName, groupId);
            }
            if (details.resourceIds != null) {
                List<Long> wanted = memberList(details.resourceIds);
                List<Long> removed = new ArrayList<>(Arrays.asList(before.memberIds));
                removed.removeAll(wanted);
                List<Long> added = new ArrayList<>(wanted);
                added.removeAll(Arrays.asList(before.memberIds));
                removeMembers(conn, groupId, removed);
                addMembers(conn, groupId, added);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot update custom group " + groupId, ex);
        }
        fire(CustomGroupListener::customGroupModified, changes(before, readGroup(groupId)));
    }

    /** Takes the resources out of the group and tells the listeners. */
    public void removeMemberfromGroup(Long groupId, Long[] memberIds) {
        CustomGroupEvent before = readGroup(groupId);
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            removeMembers(conn, groupId, memberList(memberIds));
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot remove members of custom group " + groupId, ex);
        }
        fire(CustomGroupListener::customGroupModified, changes(before, readGroup(groupId)));
    }

    /** Deletes the group with its memberships and tells the listeners, whose event holds the group as it was. */
    public void deleteGroup(Long groupId) {
        CustomGroupEvent event = readGroup(groupId);
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            HostDB.execute(conn, "DELETE FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?", groupId);
            HostDB.execute(conn, "DELETE FROM CustomGroup WHERE RESOURCE_ID = ?", groupId);
            HostDB.execute(conn, "DELETE FROM Resource WHERE RESOURCE_ID = ?", groupId);
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot delete custom group " + groupId, ex);
        }
        fire(CustomGroupListener::customGroupDeleted, event);
    }

    private CustomGroupEvent readGroup(Long groupId) {
        List<Object[]> rows = HostDB.rows("SELECT r.NAME, r.CUSTOMER_ID, cg.GROUP_CATEGORY FROM Resource r JOIN CustomGroup cg ON cg.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE r.RESOURCE_ID = ?", groupId);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("No custom group " + groupId);
        }
        CustomGroupEvent event = new CustomGroupEvent();
        event.groupId = groupId;
        event.groupName = (String) rows.get(0)[0];
        event.customerId = rows.get(0)[1] == null ? null : ((Number) rows.get(0)[1]).longValue();
        event.groupCategory = rows.get(0)[2] == null ? null : ((Number) rows.get(0)[2]).intValue();
        List<Long> members = new ArrayList<>();
        for (Object[] member : HostDB.rows("SELECT MEMBER_RESOURCE_ID FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ? ORDER BY MEMBER_RESOURCE_ID", groupId)) {
            members.add(((Number) member[0]).longValue());
        }
        event.memberIds = members.toArray(new Long[0]);
        return event;
    }

    /** The group after the change, with the members and domains it gained and lost. */
    private CustomGroupEvent changes(CustomGroupEvent before, CustomGroupEvent after) {
        List<Long> added = new ArrayList<>(Arrays.asList(after.memberIds));
        added.removeAll(Arrays.asList(before.memberIds));
        List<Long> removed = new ArrayList<>(Arrays.asList(before.memberIds));
        removed.removeAll(Arrays.asList(after.memberIds));
        Set<String> domainsBefore = domainsOf(before.memberIds);
        Set<String> domainsAfter = domainsOf(after.memberIds);
        List<String> addedDomains = new ArrayList<>(domainsAfter);
        addedDomains.removeAll(domainsBefore);
        List<String> removedDomains = new ArrayList<>(domainsBefore);
        removedDomains.removeAll(domainsAfter);
        after.addedMemberIds = added.toArray(new Long[0]);
        after.removedMemberIds = removed.toArray(new Long[0]);
        after.addedDomains = addedDomains.toArray(new String[0]);
        after.removedDomains = removedDomains.toArray(new String[0]);
        return after;
    }

    private static Set<String> domainsOf(Long[] memberIds) {
        Set<String> domains = new LinkedHashSet<>();
        for (Long memberId : memberIds) {
            for (Object[] row : HostDB.rows("SELECT DOMAIN_NETBIOS_NAME FROM Resource WHERE RESOURCE_ID = ?", memberId)) {
                if (row[0] != null) {
                    domains.add((String) row[0]);
                }
            }
        }
        return domains;
    }

    private void addMembers(Connection conn, Long groupId, List<Long> memberIds) throws SQLException {
        for (Long memberId : memberIds) {
            HostDB.execute(conn, "INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", groupId, memberId);
        }
    }

    private void removeMembers(Connection conn, Long groupId, List<Long> memberIds) throws SQLException {
        for (Long memberId : memberIds) {
            HostDB.execute(conn, "DELETE FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ? AND MEMBER_RESOURCE_ID = ?", groupId, memberId);
        }
    }

    private static List<Long> memberList(Long[] memberIds) {
        return memberIds == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashSet<>(Arrays.asList(memberIds)));
    }

    private static int groupTypeId(String groupType) {
        if ("Computer".equalsIgnoreCase(groupType)) {
            return 1;
        }
        if ("User".equalsIgnoreCase(groupType)) {
            return 2;
        }
        throw new IllegalArgumentException("Unknown custom group type " + groupType);
    }

    private void fire(BiConsumer<CustomGroupListener, CustomGroupEvent> call, CustomGroupEvent event) {
        HostEvents.fire(listeners, call, event, LOGGER);
    }
}
