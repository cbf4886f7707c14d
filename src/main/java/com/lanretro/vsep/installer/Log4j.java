/*
 * Hands out log4j loggers: one per class for the log file, and a single logger named console for
 * messages the user should see. Where each writes is set by the log4j configuration.
 */
package com.lanretro.vsep.installer;

import org.apache.log4j.Logger;

/**
 * Loggers of the installer, set up by log4j.properties: everything goes to the log file, user
 * messages also to the console
 */
public class Log4j {

	/** Name of the logger whose messages the user sees on the console */
	private static final String CONSOLE_LOGGER = "console";

	public static Logger getLogger(Class<?> aClass) {

		return Logger.getLogger(aClass);
	}

	public static Logger getConsoleLogger() {

		// Every class gets this same logger, looked up by name.
		return Logger.getLogger(CONSOLE_LOGGER);
	}
}
