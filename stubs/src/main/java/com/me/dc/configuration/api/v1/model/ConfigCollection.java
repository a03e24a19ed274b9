// Stand-in for the host: one configuration collection as the config API hands it to a config handler, written from the module's calls.
package com.me.dc.configuration.api.v1.model;

/**
 * Filled by ConfigDeployService from the API field map; the config handler turns it into the
 * collection properties (ConfigAPIFactory.constructSingleConfigProps).
 */
public class ConfigCollection {

    /** Null for a new collection, the collection being changed otherwise. */
    public Long collectionID;
    public Long customerID;
    /** Login of the user who saves the collection. */
    public Long loginID;
    /** Configuration.CONFIG_ID and CONFIG_NAME of the collection's configuration. */
    public Integer configID;
    public String configName;
    /** "label" of the field map. */
    public String label;
    /** "Computer" or "User". */
    public String configType;
    /** Platform ID (1 Windows, 2 Mac, ...), from the field map's platform name. */
    public Integer platform;
    public Integer targetType;
    /** JSON text of the field map's targetData, e.g. {"cgList":[12]}. */
    public String targetData;
    /** JSON text of the field map's configDetails, e.g. [{"configName":"APP_CONTROL","details":[{"policyID":5}]}]. */
    public String configDetails;
    /** SingleConfigUtil.getDeployAction's answer. */
    public String deployAction;
    /** Set by a handler whose collections are built from its own template. */
    public Boolean isUserDefTemplate = Boolean.FALSE;
}
