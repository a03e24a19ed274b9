// Stand-in for the host: the names of the platforms a configuration targets, written from the module's calls.
package com.adventnet.sym.server.swpackage.util;

public class SWPackageUtil {
    private static final SWPackageUtil INSTANCE = new SWPackageUtil();
    /** Platform IDs 1, 2 and 3, as the module numbers them (Windows, Mac, Linux). */
    private static final String[] PLATFORM_NAMES = {"Windows", "Mac", "Linux"};

    public static SWPackageUtil getInstance() {
        return INSTANCE;
    }

    public String getPlatformInStr(Integer platformId) {
        if (platformId == null || platformId < 1 || platformId > PLATFORM_NAMES.length) {
            throw new IllegalArgumentException("Unknown platform " + platformId);
        }
        return PLATFORM_NAMES[platformId - 1];
    }
}
