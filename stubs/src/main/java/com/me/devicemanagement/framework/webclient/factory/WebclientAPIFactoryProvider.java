// Stand-in for the host: hands out the web client's service objects, written from the module's calls.
package com.me.devicemanagement.framework.webclient.factory;

public class WebclientAPIFactoryProvider {
    public static SessionAPI getSessionAPI() {
        return SessionAPI.getInstance();
    }
}
