// Stand-in for the host: hands out the custom group operations, written from the module's calls.
package com.adventnet.sym.server.admin;

public class CustomGroupFactory {

    public static CustomGroupUtil getCGObject() {
        return CustomGroupUtil.getInstance();
    }
}
