// Stand-in for the host: the customer and user of an API request, written from the module's calls.
package com.me.smp.common.util;

import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import host.HostDB;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.SecurityContext;

/**
 * The user is the request's security principal when the host made it a DCUser; otherwise the
 * caller the host set for the request's thread (AuthUtilAccessAPI), with its roles read from the
 * Aaa tables. The customer is the one the host set for the request's thread.
 */
public class SMPCtrlRequestUtil {
    private static final SMPCtrlRequestUtil INSTANCE = new SMPCtrlRequestUtil();

    public static SMPCtrlRequestUtil getInstance() {
        return INSTANCE;
    }

    public Long getCustomerIdFromReq(ContainerRequestContext request) {
        return AuthUtilAccessAPI.getInstance().getCustomerID();
    }

    public DCUser getUser(ContainerRequestContext request) {
        SecurityContext security = request == null ? null : request.getSecurityContext();
        Principal principal = security == null ? null : security.getUserPrincipal();
        if (principal instanceof DCUser) {
            return (DCUser) principal;
        }
        AuthUtilAccessAPI caller = AuthUtilAccessAPI.getInstance();
        Long loginId = caller.getLoginID();
        List<String> roles = new ArrayList<>();
        for (Object role : HostDB.column("SELECT r.NAME FROM AaaAccount a JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE a.LOGIN_ID = ?", loginId)) {
            roles.add((String) role);
        }
        return new DCUser(caller.getUserID(), loginId, caller.getLoginName(), roles);
    }

    public Long getLoginIdFromReq(ContainerRequestContext request) {
        return getUser(request).getLoginID();
    }

    public Long getUserIdFromReq(ContainerRequestContext request) {
        return getUser(request).getUserID();
    }
}
