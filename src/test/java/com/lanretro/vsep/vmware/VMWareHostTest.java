/*
 * Tests VMWareHost's SVA compatibility check by handing it a HostSystem whose config and runtime
 * are fixed in memory, and tests the ordering of VersionNumber. The asserts pin the rule: the
 * product must be ESX or ESXi in any case, the host must be powered on, and the version must be at
 * least 4.1.0 build 433742.
 */
package com.lanretro.vsep.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.mo.HostSystem;

import org.junit.Test;

public class VMWareHostTest {

	/**
	 * The anonymous HostSystem overrides only the config and runtime getters, so null is passed
	 * for the service instance and the reference.
	 */
	private static boolean compatible(String product, String version, String build, HostSystemPowerState state) {

		HostConfigInfo config = new HostConfigInfo();
		config.setProduct(new AboutInfo());
		config.getProduct().setName(product);
		config.getProduct().setVersion(version);
		config.getProduct().setBuild(build);
		HostRuntimeInfo runtime = new HostRuntimeInfo();
		runtime.setPowerState(state);
		return new VMWareHost(null, new HostSystem(null, null) {
			@Override
			public HostConfigInfo getConfig() {
				return config;
			}

			@Override
			public HostRuntimeInfo getRuntime() {
				return runtime;
			}
		}).isCompatibleWithSecurityVirtualMachine();
	}

	@Test
	public void onlyPoweredOnESXHostsFrom41Update1CanRunTheSVA() {

		assertTrue(compatible("VMware ESXi", "6.5.0", "5969303", HostSystemPowerState.poweredOn));
		// A lower-case product name still passes; 433742 is the lowest build accepted at 4.1.0,
		// since 433741 on the next line fails.
		assertTrue(compatible("vmware esx", "4.1.0", "433742", HostSystemPowerState.poweredOn));
		assertFalse(compatible("VMware ESX", "4.1.0", "433741", HostSystemPowerState.poweredOn));
		// 4.1.1 passes even with build 1.
		assertTrue(compatible("VMware ESX", "4.1.1", "1", HostSystemPowerState.poweredOn));
		// A high build does not lift 4.0.0.
		assertFalse(compatible("VMware ESX", "4.0.0", "999999", HostSystemPowerState.poweredOn));
		// Another product fails even at a passing version.
		assertFalse(compatible("VMware Server", "6.5.0", "1", HostSystemPowerState.poweredOn));
		assertFalse(compatible("VMware ESXi", "6.5.0", "5969303", HostSystemPowerState.standBy));
	}

	@Test
	public void versionNumbersCompareNumericallyWithMissingPartsAsZero() {

		// Four parts against three: index 3 reads as 0 on the shorter side.
		assertEquals(0, new VersionNumber("4.1.0").compare(new VersionNumber(new int[] { 4, 1, 0, 0 })));
		// Parts are compared as ints, so 10 beats 9 where string order would not.
		assertTrue(new VersionNumber("4.10").compare(new VersionNumber("4.9")) > 0);
		assertTrue(new VersionNumber("4.1").compare(new VersionNumber("4.1.1")) < 0);
	}
}
