/*
 * Declares the platform lookups ACPDataProvider implements: a platform code for a collection or
 * policy, and the app-group rows behind it.
 */
package com.me.smp.applicationcontrol.core.util.dataprovider;

import com.adventnet.persistence.DataObject;

public interface IACPDataProvider {

    public int osPlatformCollectionContains(final Long collectionID, final boolean isCollnId);//Windows - 1, Mac - 2 , Both - 4 , None - -1

    DataObject getAppGrpPlatformData(Long collectionID, String policyType);

    DataObject getAppGrpPlatformDataFromPolicy(Long policyID, String policyType);
}
