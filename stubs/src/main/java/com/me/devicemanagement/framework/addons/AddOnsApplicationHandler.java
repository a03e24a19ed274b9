// Stand-in for the host: the hooks an add-on module gives the host's add-on manager, written from the module's calls.
package com.me.devicemanagement.framework.addons;

import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {
    boolean addOnStatusUpdated(int addOnStatus, JSONObject addOnJSON);

    boolean addOnPreHandling(int addOnStatus, JSONObject addOnJSON);

    boolean addOnPostHandling(int addOnStatus, JSONObject addOnJSON);

    void addOnPreHandlingRevert(int addOnStatus, JSONObject addOnJSON);

    void addOnPostHandlingRevert(int addOnStatus, JSONObject addOnJSON);

    boolean dependentAddOnPreHandling(int agentId, JSONObject addOnJSON);

    boolean dependentAddOnPostHandling(int agentId, JSONObject addOnJSON);

    void addOrModifyAddonsForBulkResources(JSONObject addOnJSON);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void generateAddonMetaFile();

    void rolesUpdated();

    Set<Long> getViewIdListToBeHandled();
}
