// Stand-in for the host: logging helper that writes through java.util.logging with the caller's class and method, written from the module's calls.
package com.adventnet.sym.server;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMLogger {

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        logger.logp(Level.SEVERE, sourceClass, sourceMethod, message, thrown);
    }

    public static void warning(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.WARNING, sourceClass, sourceMethod, message);
    }

    public static void warning(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        logger.logp(Level.WARNING, sourceClass, sourceMethod, message, thrown);
    }

    public static void info(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.INFO, sourceClass, sourceMethod, message);
    }

    /** The message may hold {0}, {1}, ... placeholders filled from params. */
    public static void info(Logger logger, String sourceClass, String sourceMethod, String message, Object[] params) {
        logger.logp(Level.INFO, sourceClass, sourceMethod, message, params);
    }

    public static void debug(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.FINE, sourceClass, sourceMethod, message);
    }
}
