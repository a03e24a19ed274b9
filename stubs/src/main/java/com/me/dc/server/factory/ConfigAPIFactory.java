// Stand-in for the host: the config handler a module registers for its configurations, written from the module's calls.
package com.me.dc.server.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;

import java.util.Properties;

/**
 * Registered per configuration name with DCApiFactoryProvider.registerConfigAPI; the host's config
 * API (ConfigDeployService) drives it.
 */
public interface ConfigAPIFactory {

    Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException;

    Properties persistCollection(Properties collnProps);

    Properties persistModifiedCollection(Properties configProps);

    Properties deleteCollection(Long collnId);

    Properties deployCollection(Properties configProps);

    Properties persistAndDeployCollection(Properties collnProps);

    Properties persistAndDeployModifiedCollection(Properties collnProps);
}
