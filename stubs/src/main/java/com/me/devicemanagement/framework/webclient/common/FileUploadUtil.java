// Stand-in for the host: checks of names that end up in file names, written from the module's calls.
package com.me.devicemanagement.framework.webclient.common;

public class FileUploadUtil {
    /** True when the name could leave its folder or is not a plain file name: "..", separators, reserved or control characters. */
    public static boolean hasVulnerabilityInFileName(String fileName) {
        if (fileName.contains("..")) {
            return true;
        }
        for (char c : fileName.toCharArray()) {
            if (c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
