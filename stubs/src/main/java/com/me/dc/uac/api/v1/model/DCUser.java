// Stand-in for the host: the signed-in API user (the request's security principal), written from the module's calls.
package com.me.dc.uac.api.v1.model;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DCUser implements Principal {

    private final Long userID;
    private final Long loginID;
    private final String name;
    private final Set<String> roles;

    public DCUser(Long userID, Long loginID, String name, Collection<String> roles) {
        this.userID = userID;
        this.loginID = loginID;
        this.name = name;
        this.roles = roles == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(roles));
    }

    public Long getUserID() {
        return userID;
    }

    public Long getLoginID() {
        return loginID;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }
}
