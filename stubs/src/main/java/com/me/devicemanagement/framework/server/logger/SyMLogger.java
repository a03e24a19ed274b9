// Stand-in for the host: method-tagged logging; hands on to the host's SyMLogger, written from the module's calls.
package com.me.devicemanagement.framework.server.logger;

import java.util.logging.Logger;

public class SyMLogger {
    public static void info(Logger logger, String sourceClass, String sourceMethod, String message) {
        com.adventnet.sym.server.SyMLogger.info(logger, sourceClass, sourceMethod, message);
    }

    public static void debug(Logger logger, String sourceClass, String sourceMethod, String message) {
        com.adventnet.sym.server.SyMLogger.debug(logger, sourceClass, sourceMethod, message);
    }

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        com.adventnet.sym.server.SyMLogger.error(logger, sourceClass, sourceMethod, message, thrown);
    }
}
