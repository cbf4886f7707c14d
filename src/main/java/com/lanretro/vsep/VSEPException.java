/*
 * Checked error for install and uninstall failures; the installer's run prints its message to the
 * console and writes the whole exception to the log.
 */
package com.lanretro.vsep;

/**
 * Error raised while installing or removing the SVA
 */
public class VSEPException extends Exception {

	private static final long serialVersionUID = 1L;

	public VSEPException(String message) {
		super(message);
	}

	public VSEPException(Throwable cause) {
		super(cause);
	}
}
