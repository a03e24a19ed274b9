// Stand-in for the host: requests on collections, handled by the config handler registered for the collection's configuration, written from the module's calls.
package com.adventnet.sym.server.config;

import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.dc.server.factory.DCApiFactoryProvider;
import host.HostDB;

import java.util.List;
import java.util.Properties;

public class ConfigRequestHandler {
    /** Request type: delete the collection named by collectionId. */
    private static final int DELETE_COLLECTION = 6;

    /**
     * Deleting goes to the handler the collection's module registered for its configuration
     * (Configuration.CONFIG_NAME), or to the base handler when none is registered.
     */
    public Properties handleRequest(int requestType, Properties props) throws Exception {
        if (requestType != DELETE_COLLECTION) {
            throw new IllegalArgumentException("Unknown collection request " + requestType);
        }
        Long collectionId = (Long) props.get("collectionId");
        List<Object> configNames = HostDB.column("SELECT c.CONFIG_NAME FROM CfgDataToCollection cc"
                + " JOIN ConfigData cd ON cd.CONFIG_DATA_ID = cc.CONFIG_DATA_ID JOIN Configuration c ON c.CONFIG_ID = cd.CONFIG_ID"
                + " WHERE cc.COLLECTION_ID = ?", collectionId);
        ConfigAPIFactory handler = configNames.isEmpty() ? null : DCApiFactoryProvider.getConfigAPI((String) configNames.get(0));
        return handler != null ? handler.deleteCollection(collectionId) : ConfigHandler.getInstance().deleteCollection(collectionId);
    }
}
