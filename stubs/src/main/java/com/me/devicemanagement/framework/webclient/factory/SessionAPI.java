// Stand-in for the host: the web session of a request, written from the module's calls.
package com.me.devicemanagement.framework.webclient.factory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionAPI {
    private static final SessionAPI INSTANCE = new SessionAPI();

    public static SessionAPI getInstance() {
        return INSTANCE;
    }

    /** The attribute of the request's session; null when there is no session or no such attribute. */
    public Object getSessionAttribute(HttpServletRequest request, String attributeName) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(attributeName);
    }
}
