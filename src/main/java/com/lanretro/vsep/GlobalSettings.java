/*
 * Loads installer settings once, when the class is first used, from the file named by the system
 * property vsep.settings or else vsep.properties in the working directory. It answers string and
 * integer lookups with the caller's default for absent keys. A missing file leaves the table
 * empty, so every lookup returns its default.
 */
package com.lanretro.vsep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Installer settings, read from vsep.properties in the working directory (or the file named by
 * the system property vsep.settings) when it is there; a missing key gives the caller's default
 */
public class GlobalSettings {

	/**
	 * Read in a static initialiser, so a file that exists but cannot be read throws
	 * IllegalStateException and the first class to touch the settings fails to initialise.
	 */
	private static final Properties settings = load(System.getProperty("vsep.settings", "vsep.properties"));

	private static Properties load(String fileName) {

		Properties properties = new Properties();
		File file = new File(fileName);
		if (file.isFile()) {

			try (InputStream in = new FileInputStream(file)) {

				properties.load(in);

			} catch (IOException e) {

				throw new IllegalStateException("Cannot read settings file " + file + ": " + e.getMessage(), e);
			}
		}
		return properties;
	}

	public static String getStringSetting(String key, String defaultValue) {

		// The value is trimmed whether it came from the file or from the default.
		return settings.getProperty(key, defaultValue).trim();
	}

	public static int getIntSetting(String key, int defaultValue) {

		String value = settings.getProperty(key);
		// The value is trimmed before parsing, so " 8 " gives 8; a non-numeric value throws
		// NumberFormatException instead of falling back to the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
