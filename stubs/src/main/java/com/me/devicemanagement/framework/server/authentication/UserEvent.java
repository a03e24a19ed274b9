// Stand-in for the host: the user event handed to user listeners, written from the module's calls.
package com.me.devicemanagement.framework.server.authentication;

import java.util.List;

public class UserEvent {
    public Long loginID;
    public Long userID;
    public String userName;
    public List<String> roleNames;

    public UserEvent(Long loginID, Long userID, String userName, List<String> roleNames) {
        this.loginID = loginID;
        this.userID = userID;
        this.userName = userName;
        this.roleNames = roleNames;
    }
}
