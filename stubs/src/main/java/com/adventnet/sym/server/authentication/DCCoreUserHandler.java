// Stand-in for the host: role and scope checks of a login, handing on to the host's DMUserHandler (tables AaaLogin, AaaAccount, AaaAuthorizedRole, AaaRole), written from the module's calls.
package com.adventnet.sym.server.authentication;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

public class DCCoreUserHandler {

    public static boolean isUserInRole(Long loginId, String roleName) {
        return DMUserHandler.isUserInRole(loginId, roleName);
    }

    /** 0 when the login sees every managed computer; 1 when it sees only its custom groups. */
    public static Long getLoginScope(Long loginId) throws DataAccessException {
        try {
            return (long) DMUserHandler.getLoginScope(loginId);
        } catch (IllegalStateException ex) {
            throw new DataAccessException("Cannot read the scope of login " + loginId, ex);
        }
    }
}
