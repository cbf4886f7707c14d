/*
 * Reads a password from the system console with echo off; when the JVM has no console, it prints
 * the prompt and reads a plain line through the installer's shared reader.
 */
package com.lanretro.vsep.installer;

import java.io.Console;

/**
 * Reads a password: without echo on a console, else as a line of standard input
 */
public class PasswordField {

	public static String readPassword(String prompt) {

		Console console = System.console();
		if (console != null) {

			char[] password = console.readPassword("%s", prompt);
			// Null when the console reaches end of input.
			return password == null ? null : new String(password);
		}

		System.out.print(prompt);
		System.out.flush();
		return Installer.readLine();
	}
}
