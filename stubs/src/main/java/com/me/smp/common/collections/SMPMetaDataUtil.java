// Stand-in for the host: where the security modules' policy, app group and settings files lie under the customer's client data folder (server.home/client-data/<customer>/appctrl/...), written from the module's calls.
package com.me.smp.common.collections;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;

import java.io.File;

/**
 * "JsonPath" methods give the file on the server; "FolderPath" and "JsonMetaPath" methods give
 * the path agents use, relative to the client data folder, with '/' and a leading '/'
 * (for example /1/appctrl/appgroups).
 */
public class SMPMetaDataUtil {
    private static final SMPMetaDataUtil INSTANCE = new SMPMetaDataUtil();

    public static SMPMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getJsonPathForAppCtrlPolicy(Long customerId, Long policyId) {
        return folder(customerId, "policies") + File.separator + policyId + ".json";
    }

    public String getJsonMetaPathForAppCtrlPolicy(Long customerId, Long policyId) {
        return agentPath(getJsonPathForAppCtrlPolicy(customerId, policyId));
    }

    public String getJsonPathForAppCtrlDiscoveryAndRemediation(Long customerId, Long policyId) {
        return folder(customerId, "discovery-remediation") + File.separator + policyId + ".json";
    }

    /** The agents' path of a file given by its server path. */
    public String getJsonMetaPathForDiscoveryAndRemediation(String serverFilePath) {
        return agentPath(serverFilePath);
    }

    public String getJsonPathForAppGroups(Long customerId, Long appGroupId) {
        return folder(customerId, "appgroups") + File.separator + appGroupId + ".json";
    }

    public String getFolderPathForAppGroups(Long customerId) {
        return agentPath(folder(customerId, "appgroups"));
    }

    public String getJsonPathForPolicySettings(Long customerId, Long templateId) {
        return folder(customerId, "policy-settings") + File.separator + templateId + ".json";
    }

    public String getFolderPathForPolicySettings(Long customerId) {
        return agentPath(folder(customerId, "policy-settings"));
    }

    /** Makes the customer's policy folder when missing and gives its server path. */
    public String checkAndCreateAppCtrlPolicyDir(Long customerId) {
        return created(folder(customerId, "policies"));
    }

    /** Makes the customer's global settings folder when missing and gives its server path. */
    public String checkAndCreateAppCtrlGlobalSettingsDir(Long customerId) {
        return created(folder(customerId, "global-settings"));
    }

    /** The file a domain meta data key is written to: "ACMComputerMetaData" gives "acm-computer-meta-data.xml". */
    public String getMetaDataFileNameForKey(String metaDataKey) {
        String words = metaDataKey.replaceAll("([A-Z]+)([A-Z][a-z])", "$1-$2").replaceAll("([a-z0-9])([A-Z])", "$1-$2");
        return words.toLowerCase() + ".xml";
    }

    private static String folder(Long customerId, String name) {
        return DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "appctrl" + File.separator + name;
    }

    private static String created(String path) {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create folder " + path);
        }
        return path;
    }

    private static String agentPath(String serverPath) {
        String parent = new File(DCMetaDataUtil.getInstance().getClientDataParentDir()).getAbsolutePath();
        String path = new File(serverPath).getAbsolutePath();
        String relative = path.startsWith(parent) ? path.substring(parent.length()) : path;
        relative = relative.replace(File.separatorChar, '/');
        return relative.startsWith("/") ? relative : "/" + relative;
    }
}
