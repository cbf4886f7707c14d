/*
 * Checks that install is refused on a host without the configured port group. Before any test, it
 * writes a settings file naming a port group that no host has and points the vsep.settings system
 * property at it.
 */
package com.lanretro.vsep.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own (surefire does not reuse forks), so that its settings are the ones read
 */
public class PortGroupTest extends StandIns {

	@BeforeClass
	public static void settings() throws IOException {
		File settings = File.createTempFile("vsep", ".properties");
		settings.deleteOnExit();
		// Only the port-group name is set.
		Files.writeString(settings.toPath(), "host.symantecpg.name=no-such-pg\n");
		System.setProperty("vsep.settings", settings.getPath());
	}

	@Test
	public void aHostWithoutTheVShieldEndpointPortGroupIsRefused() {

		assertEquals(1, run("Y\n", install("DC0_C0_H2", "sva06", RESOURCES + "sva.ova", "--force")));
		assertTrue(output.contains("Port group no-such-pg not found on host DC0_C0_H2"));
	}
}
