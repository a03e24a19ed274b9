// Stand-in for the host: the listener of user changes, written from the module's calls.
package com.me.devicemanagement.framework.server.authentication;

public interface UserListener {
    void userAdded(UserEvent userEvent);

    void userModified(UserEvent userEvent);

    void userDeleted(UserEvent userEvent);
}
