// Stand-in for the host: the policy and collection lookups a security module reads through this interface, written from the module's calls.
package com.me.smp.common.collections;

import java.util.HashMap;
import java.util.List;

public interface ISMPPolicyDataProvider {

    /** The IDs of the policies of that type deployed to the custom group. */
    List<Long> getPolicyIDAssociatedToGroup(Long customGroupId, String policyType);

    /** The customer of the collection, or null for an unknown collection. */
    Long getCustomerIDFromCollection(Long collectionId);

    /** The resources (custom groups) the collection targets. */
    List<Long> getResourceIDsAssociatedToCollection(Long collectionId);

    /** targetType, applyType, platFormID and configID of the collection, or null for an unknown collection. */
    HashMap<String, Object> getCollectionMetaData(Long collectionId);
}
