package com.lanretro.vsep.installer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Runs the installer against the stand-ins that stubs/start.sh starts
 */
abstract class StandIns {

	static final String RESOURCES = "src/test/resources/";

	/** What the last run printed */
	String output;

	/** Runs the installer's command line with the given standard input; returns the exit status */
	int run(String stdin, String... argv) {

		// Originals are kept so that finally restores them even when Installer.run throws.
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
			return Installer.run(argv);
		} finally {
			System.setOut(out);
			System.setIn(in);
			output = printed.toString(StandardCharsets.UTF_8);
			// Echoes the captured text to the real console so that it still shows in the test log.
			out.print(output);
		}
	}

	static String[] command(String command, String host, String... more) {

		List<String> argv = new ArrayList<String>(Arrays.asList(command, "--vcenter", "127.0.0.1", "--vcenter-user", "user",
				"--vcenter-password", "pass", "--host", host, "--vshield-ip", "127.0.0.2", "--vshield-user", "admin"));
		argv.addAll(Arrays.asList(more));
		return argv.toArray(new String[0]);
	}

	static String[] install(String host, String svaName, String ova, String... more) {

		List<String> argv = new ArrayList<String>(Arrays.asList("--ova", ova, "--datastore", "LocalDS_0", "--network", "VM Network",
				"--sva-hostname", svaName, "--sva-ip", "127.0.10.5", "--sva-gateway", "127.0.10.1", "--sva-subnet", "255.255.255.0",
				"--sva-dns", "127.0.10.2", "--sylink", RESOURCES + "sylink.xml", "--content-manager", RESOURCES + "contentmgr.dat",
				"--vshield-password", "default"));
		argv.addAll(Arrays.asList(more));
		// The command is "install" and all of its own options travel in more.
		return command("install", host, argv.toArray(new String[0]));
	}

	/** GET over https, with vShield Manager's basic auth; returns the status and the body */
	static String get(String url) throws IOException {

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Uses the same admin and default credentials the tests pass as --vshield-user and
		// --vshield-password.
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:default".getBytes()));
		int status = conn.getResponseCode();
		// Error replies carry their body on the error stream, which may be null, so a 404 still
		// yields "404 " followed by whatever body came.
		InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		// ISO_8859_1 maps every byte to one char, so any body decodes.
		return status + " " + (body == null ? "" : new String(body.readAllBytes(), StandardCharsets.ISO_8859_1));
	}
}
