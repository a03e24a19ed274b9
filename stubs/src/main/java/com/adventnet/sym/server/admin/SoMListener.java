// Stand-in for the host: the listener told when a managed computer is added, deleted or no longer managed, or the first computer of a domain is added, or a domain becomes managed, written from the module's calls.
package com.adventnet.sym.server.admin;

public interface SoMListener {
    void computerAdded(SoMEvent event);

    void computerDeleted(SoMEvent event);

    void computerNotManaged(SoMEvent event);

    void domainAdded(SoMEvent event);

    void domainManaged(SoMEvent event);
}
