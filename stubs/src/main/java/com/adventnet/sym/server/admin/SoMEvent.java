// Stand-in for the host: a managed-computer change handed to SoM listeners, written from the module's calls.
package com.adventnet.sym.server.admin;

public class SoMEvent {
    public Long resourceID;
    public Long customerID;
    public String domainNetBIOSName;
}
