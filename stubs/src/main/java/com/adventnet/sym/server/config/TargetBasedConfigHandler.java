// Stand-in for the host: keeps a collection deployed to custom groups in step with their members, written from the module's calls.
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Properties;

public class TargetBasedConfigHandler {
    private static final TargetBasedConfigHandler INSTANCE = new TargetBasedConfigHandler();

    public static TargetBasedConfigHandler getInstance() {
        return INSTANCE;
    }

    /**
     * After a target group changed: the collection is registered in the domains that gained
     * members (newlyAddedDomains) and taken out of those that lost their last (removedDomains).
     */
    public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties) throws Exception {
        String collectionDir = DCMetaDataUtil.getInstance().getCollnFolderPath(customerId, collectionId);
        ConfigHandler configHandler = ConfigHandler.getInstance();
        Object added = cgProperties.get("newlyAddedDomains");
        if (added instanceof String[]) {
            for (String domain : (String[]) added) {
                configHandler.addorUpdateCollectionMetaData(collectionId, collectionDir, domain);
            }
        }
        Object removed = cgProperties.get("removedDomains");
        if (removed instanceof String[]) {
            for (String domain : (String[]) removed) {
                configHandler.removeCollectionMetaData(collectionId, customerId, domain);
            }
        }
    }

    /**
     * Gives the collection's targets a new version (Collection.TARGET_VERSION). The two flags
     * change nothing here: the host keeps one target version per collection.
     */
    public void updateTargetVersion(Long collectionId, Boolean isUserTarget, Boolean regenerateXml) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject collectionDO = persistence.get("Collection", ConfigHandler.equal("Collection", "COLLECTION_ID", collectionId));
        if (collectionDO.isEmpty()) {
            throw new IllegalArgumentException("No collection " + collectionId);
        }
        Row collection = collectionDO.getFirstRow("Collection");
        collection.set("TARGET_VERSION", ConfigHandler.nextValue(collection.get("TARGET_VERSION")));
        collectionDO.updateRow(collection);
        persistence.update(collectionDO);
    }
}
