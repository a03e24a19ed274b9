// Stand-in for the host: a custom group change handed to custom group listeners, written from the module's calls.
package com.adventnet.sym.server.admin;

public class CustomGroupEvent {
    public Long groupId;
    public Long customerId;
    public String groupName;
    /** 1 static, 2 dynamic, 5 unique, 10 all managed computers, 12 discovery and remediation. */
    public Integer groupCategory;
    /** The members after the change (before the deletion, for a deleted group). */
    public Long[] memberIds;
    public Long[] addedMemberIds;
    public Long[] removedMemberIds;
    /** Domains that gained their first member of the group, and domains left without one. */
    public String[] addedDomains;
    public String[] removedDomains;
}
