// Stand-in for the host: listener told when computers of a free add-on edition change, written from the module's calls.
package com.me.dc.server.addons.listener;

public interface FreeAddOnsComputerListener {

    void computersModified(Long[] resourceIds);
}
