// Stand-in for the host: request checks of the web layer, written from the module's calls.
package com.me.devicemanagement.framework.server.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
    /** The request path with path parameters, "." and ".." segments and doubled slashes resolved. */
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String path = request.getRequestURI().replaceAll(";[^/]*", "").replaceAll("/{2,}", "/");
        return URI.create(path).normalize().getPath();
    }
}
