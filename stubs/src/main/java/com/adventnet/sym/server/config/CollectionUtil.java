// Stand-in for the host: the configuration of a collection (tables CfgDataToCollection, ConfigData), written from the module's calls.
package com.adventnet.sym.server.config;

import host.HostDB;

public class CollectionUtil {

    /** The CONFIG_ID of the collection's configuration, or null for an unknown collection. */
    public static Integer getConfigIdForCollectionId(Long collectionId) {
        Object configId = HostDB.single("SELECT cd.CONFIG_ID FROM CfgDataToCollection cc"
                + " JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID WHERE cc.COLLECTION_ID = ?", collectionId);
        return configId == null ? null : ((Number) configId).intValue();
    }
}
