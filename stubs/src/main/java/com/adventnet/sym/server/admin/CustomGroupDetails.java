// Stand-in for the host: the description of a custom group to add or update (read from request JSON), written from the module's calls.
package com.adventnet.sym.server.admin;

public class CustomGroupDetails {
    /** The group's ID as text, needed by an update. */
    public String resourceIdStr;
    public String groupName;
    /** 1 computer group, 2 user group. */
    public Integer groupType;
    public Long customerId;
    public String domainName;
    public Boolean isEditable;
    /** Marks the one group the discovery and remediation configuration deploys to (category 12). */
    public Boolean isDiscoveryAndRemediationCG;
    /** The members: computer or user resource IDs. */
    public Long[] resourceIds;
}
