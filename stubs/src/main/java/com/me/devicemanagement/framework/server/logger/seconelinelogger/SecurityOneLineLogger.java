// Stand-in for the host: one-line security audit records (module | operation | details) on logger "SecurityOneLineLogger", written from the module's calls.
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityOneLineLogger {
    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    public static void log(String moduleName, String operationName, Object details, Level level) {
        LOGGER.log(level, moduleName + " | " + operationName + " | " + details);
    }

    public static void log(String moduleName, String operationName, String pattern, Object[] args, Level level) {
        log(moduleName, operationName, MessageFormat.format(pattern, args), level);
    }
}
