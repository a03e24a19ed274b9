// Stand-in for the host: the API layer's message lookup, handing on to the host's I18N, written from the module's calls.
package com.me.dc.common.api.utils;

public class I18N {

    /** The text of the key with its arguments filled in, as the host's I18N gives it. */
    public static String getMsg(String key, Object... args) {
        return com.adventnet.i18n.I18N.getMsg(key, args);
    }
}
