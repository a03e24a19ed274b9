// Stand-in for the host: checks of a single-configuration deploy request, written from the module's calls.
package com.me.dc.configuration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.Map;

public class SingleConfigUtil {

    private static final SingleConfigUtil INSTANCE = new SingleConfigUtil();

    public static SingleConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The field map of a deploy request is valid when it names a label, a config type of
     * "Computer" or "User", a platform and a target type, targets at least one custom group
     * (targetData.cgList), and its configDetails are not empty, each naming configId's
     * configuration (Configuration.CONFIG_NAME) with at least one detail.
     */
    public boolean checkValidApiProps(Map configFields, int configId) {
        if (configFields == null || isBlank(configFields.get("label")) || isBlank(configFields.get("platform"))
                || !(configFields.get("targetType") instanceof Number)) {
            return false;
        }
        Object configType = configFields.get("configType");
        if (!"Computer".equalsIgnoreCase(String.valueOf(configType)) && !"User".equalsIgnoreCase(String.valueOf(configType))) {
            return false;
        }
        Object targetData = configFields.get("targetData");
        if (!(targetData instanceof Map) || !(((Map) targetData).get("cgList") instanceof List)
                || ((List) ((Map) targetData).get("cgList")).isEmpty()) {
            return false;
        }
        Object configDetails = configFields.get("configDetails");
        if (!(configDetails instanceof List) || ((List) configDetails).isEmpty()) {
            return false;
        }
        String configName = configNameOf(configId);
        if (configName == null) {
            return false;
        }
        for (Object detail : (List) configDetails) {
            if (!(detail instanceof Map) || !configName.equals(((Map) detail).get("configName"))
                    || !(((Map) detail).get("details") instanceof List) || ((List) ((Map) detail).get("details")).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** "DEPLOY_IMMEDIATELY" asks agents to apply at once, "DEPLOY" at their next refresh. */
    public String getDeployAction(Boolean isImmediate) {
        return Boolean.TRUE.equals(isImmediate) ? "DEPLOY_IMMEDIATELY" : "DEPLOY";
    }

    /** Null when the host has no configuration of that ID. */
    private String configNameOf(int configId) {
        try {
            DataObject configDO = DataAccess.get("Configuration",
                    new Criteria(Column.getColumn("Configuration", "CONFIG_ID"), configId, QueryConstants.EQUAL));
            if (configDO == null || configDO.isEmpty()) {
                return null;
            }
            return (String) configDO.getFirstValue("Configuration", "CONFIG_NAME");
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read configuration " + configId, ex);
        }
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
