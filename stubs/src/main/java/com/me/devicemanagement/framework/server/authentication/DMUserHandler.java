// Stand-in for the host: users, logins and their roles read from the host's Aaa tables, written from the module's calls.
package com.me.devicemanagement.framework.server.authentication;

import host.HostDB;

public class DMUserHandler {
    /** The role that gives a login every managed computer (login scope 0); other logins are scoped (1) to their groups. */
    private static final String ALL_COMPUTERS_ROLE = "All_Managed_Computer";

    public static String getUserNameFromUserID(Long userId) {
        return (String) HostDB.single("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", userId);
    }

    public static Long getUserID(String userName) {
        return toLong(HostDB.single("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ? ORDER BY USER_ID", userName));
    }

    public static boolean isUserInRole(Long loginId, String roleName) {
        Object count = HostDB.single("SELECT COUNT(*) FROM AaaAccount a"
                + " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID"
                + " WHERE a.LOGIN_ID = ? AND r.NAME = ?", loginId, roleName);
        return toLong(count) > 0;
    }

    /** A login holding the all-computers role has scope 0; any other login is scoped to its groups. */
    public static int getLoginScope(Long loginId) {
        return isUserInRole(loginId, ALL_COMPUTERS_ROLE) ? 0 : 1;
    }

    /** A login is named by its user's name. */
    static Long getLoginIdForLoginName(String loginName) {
        return toLong(HostDB.single("SELECT l.LOGIN_ID FROM AaaLogin l JOIN AaaUser u ON u.USER_ID = l.USER_ID"
                + " WHERE u.FIRST_NAME = ? ORDER BY l.LOGIN_ID", loginName));
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
