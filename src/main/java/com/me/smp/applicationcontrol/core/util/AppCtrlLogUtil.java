package com.me.smp.applicationcontrol.core.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Writes one log record with its message arguments and the exception that caused it, so that
 * callers can log a parameterised message and a throwable in one call.
 */
public class AppCtrlLogUtil {

	private AppCtrlLogUtil() {
	}

	private static class SingletonClass {
		private static final AppCtrlLogUtil INSTANCE = new AppCtrlLogUtil();
	}

	public static AppCtrlLogUtil getInstance() {
		return SingletonClass.INSTANCE;
	}

	public void addLog(Logger logger, Level level, String message, Object[] params, Throwable thrown) {
		if (!logger.isLoggable(level)) {
			return;
		}
		LogRecord logRecord = new LogRecord(level, message);
		logRecord.setParameters(params);
		logRecord.setThrown(thrown);
		logRecord.setLoggerName(logger.getName());
		logger.log(logRecord);
	}
}
