/*
 * Tests VMWareVM against an anonymous VirtualMachine that reports an empty config and refuses
 * power-off with InvalidState. That VirtualMachine records any reconfigure spec in sent and
 * answers with a task that succeeds at once. JUnit builds a new instance for each test, so every
 * test gets its own vm and sent.
 */
package com.lanretro.vsep.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanretro.vsep.IVirtualMachine;
import com.lanretro.vsep.VSEPException;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import org.junit.Test;

public class VMWareVMTest {

	/**
	 * Filled by reconfigVM_Task; it stays null until markAsSVA sends a spec.
	 */
	private VirtualMachineConfigSpec sent;

	/** A VM with no extra config, which refuses to power off and accepts any reconfigure */
	private final VMWareVM vm = new VMWareVM(null, null, new VirtualMachine(null, null) {
		@Override
		public VirtualMachineConfigInfo getConfig() {
			return new VirtualMachineConfigInfo();
		}

		@Override
		public Task powerOffVM_Task() throws InvalidState {
			throw new InvalidState();
		}

		@Override
		public Task reconfigVM_Task(VirtualMachineConfigSpec spec) {
			sent = spec;
			return new Task(null, null) {
				@Override
				public String waitForTask() {
					return Task.SUCCESS;
				}
			};
		}
	});

	@Test
	public void aVMWithoutExtraConfigIsNoSVAAndCanBeMarked() throws Exception {

		assertFalse(vm.isSecurityVirtualMachine());
		vm.markAsSVA();
		// Marking sends four extra-config options in one reconfigure.
		assertEquals(4, sent.getExtraConfig().length);
	}

	@Test
	public void aRefusedPowerChangeIsReported() {

		try {
			vm.setPowerState(IVirtualMachine.POWER_STATE.OFF);
			fail("power off was refused");
		} catch (VSEPException e) {
			// The VSEPException carries the InvalidState thrown by the VM as its cause.
			assertEquals(InvalidState.class, e.getCause().getClass());
		}
	}
}
