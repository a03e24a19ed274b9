// Stand-in for the host: the user event handed to user listeners, written from the module's calls.
package com.me.devicemanagement.framework.server.authentication;

public class UserEvent {
    public Long userID;

    public UserEvent(Long userID) {
        this.userID = userID;
    }
}
