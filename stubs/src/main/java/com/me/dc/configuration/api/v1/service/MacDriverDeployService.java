// Stand-in for the host: version checks for the Mac driver deployment, written from the module's calls.
package com.me.dc.configuration.api.v1.service;

public class MacDriverDeployService {

    private static final MacDriverDeployService INSTANCE = new MacDriverDeployService();

    public static MacDriverDeployService getInstance() {
        return INSTANCE;
    }

    /**
     * True when osVersion is at least minVersion, compared part by part on the dots ("11.2" is at
     * least "11", "10.15.7" is not). A missing part counts as 0; an unknown version is not enough.
     */
    public boolean compareVersions(String osVersion, String minVersion) {
        if (osVersion == null || osVersion.trim().isEmpty()) {
            return false;
        }
        String[] have = osVersion.trim().split("\\.");
        String[] need = minVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            long h = i < have.length ? leadingNumber(have[i]) : 0L;
            long n = i < need.length ? leadingNumber(need[i]) : 0L;
            if (h != n) {
                return h > n;
            }
        }
        return true;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }
}
