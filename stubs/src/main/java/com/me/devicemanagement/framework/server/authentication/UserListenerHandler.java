// Stand-in for the host: adds, changes and removes users in the host's Aaa tables and tells the registered user listeners, written from the module's calls.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;
import host.HostDB;
import host.HostEvents;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

public class UserListenerHandler {
    private static final Logger LOGGER = Logger.getLogger("UserLogger");
    private static final UserListenerHandler INSTANCE = new UserListenerHandler();
    private final List<UserListener> listeners = new CopyOnWriteArrayList<>();

    public static UserListenerHandler getInstance() {
        return INSTANCE;
    }

    public void addUserListener(UserListener listener) {
        listeners.add(listener);
    }

    /** Adds a user with one login (named by the user's name) and account holding the named roles; returns the login id. */
    public Long addUser(String userName, List<String> roleNames) throws Exception {
        Long userId;
        Long loginId;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            userId = HostDB.insert(conn, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "USER_ID", userName);
            loginId = HostDB.insert(conn, "INSERT INTO AaaLogin (USER_ID) VALUES (?)", "LOGIN_ID", userId);
            Long accountId = HostDB.insert(conn, "INSERT INTO AaaAccount (LOGIN_ID) VALUES (?)", "ACCOUNT_ID", loginId);
            grantRoles(conn, accountId, roleNames);
        }
        fire(UserListener::userAdded, new UserEvent(userId));
        return loginId;
    }

    /** Replaces the roles of a login. */
    public void modifyUserRoles(Long loginId, List<String> roleNames) throws Exception {
        Object[] user;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            user = findLogin(conn, loginId);
            Long accountId = (Long) user[1];
            HostDB.execute(conn, "DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = ?", accountId);
            grantRoles(conn, accountId, roleNames);
        }
        fire(UserListener::userModified, new UserEvent((Long) user[0]));
    }

    public void deleteUser(Long loginId) throws Exception {
        Object[] user;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            user = findLogin(conn, loginId);
            HostDB.execute(conn, "DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = ?", user[1]);
            HostDB.execute(conn, "DELETE FROM AaaAccount WHERE ACCOUNT_ID = ?", user[1]);
            HostDB.execute(conn, "DELETE FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
            HostDB.execute(conn, "DELETE FROM AaaUser WHERE USER_ID = ?", user[0]);
        }
        fire(UserListener::userDeleted, new UserEvent((Long) user[0]));
    }

    /** User id and account id of a login. */
    private Object[] findLogin(Connection conn, Long loginId) throws Exception {
        List<Object[]> rows = HostDB.rows(conn, "SELECT l.USER_ID, a.ACCOUNT_ID FROM AaaLogin l"
                + " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE l.LOGIN_ID = ?", loginId);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("No login " + loginId);
        }
        return rows.get(0);
    }

    /** Gives the account each named role, adding a role row the first time a name is used. */
    private void grantRoles(Connection conn, Long accountId, List<String> roleNames) throws Exception {
        if (roleNames == null) {
            return;
        }
        for (String roleName : roleNames) {
            List<Object[]> role = HostDB.rows(conn, "SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", roleName);
            Long roleId = role.isEmpty() ? null : ((Number) role.get(0)[0]).longValue();
            if (roleId == null) {
                roleId = HostDB.insert(conn, "INSERT INTO AaaRole (NAME) VALUES (?)", "ROLE_ID", roleName);
            }
            HostDB.execute(conn, "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", accountId, roleId);
        }
    }

    private void fire(BiConsumer<UserListener, UserEvent> call, UserEvent event) {
        HostEvents.fire(listeners, call, event, LOGGER);
    }
}
