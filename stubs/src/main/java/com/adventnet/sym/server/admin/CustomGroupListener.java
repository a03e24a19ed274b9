// Stand-in for the host: the listener told when a custom group or its members change or the group is deleted, written from the module's calls.
package com.adventnet.sym.server.admin;

public interface CustomGroupListener {
    void customGroupModified(CustomGroupEvent event);

    void customGroupDeleted(CustomGroupEvent event);
}
