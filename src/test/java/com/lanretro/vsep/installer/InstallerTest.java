package com.lanretro.vsep.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretro.vsep.vmware.VMWareEnv;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The install and uninstall jobs through the installer's start, against the stand-ins
 */
public class InstallerTest extends StandIns {

	private static final String OVA = RESOURCES + "sva.ova";
	private static final String ACTIVATED = "https://127.0.0.2/api/2.0/endpointsecurity/activation/lanretro/26";
	/**
	 * Tells where vShield Manager was told the endpoint listens; install must have filled in the
	 * IP and port.
	 */
	private static final String LOCATION = "https://127.0.0.2/api/2.0/endpointsecurity/registration/lanretro/26/location";

	/** Session for looking at vCenter; it also makes https trust the stand-ins' certificates */
	private static VMWareEnv env;

	@BeforeClass
	public static void connect() throws Exception {
		// Opened once for the class; find needs its service instance, and get relies on the https
		// trust it sets up.
		env = new VMWareEnv("127.0.0.1", "user", "pass");
	}

	@AfterClass
	public static void logout() {
		env.logout();
	}

	private static <T> T find(Class<T> type, String name) throws IOException {
		// Searches the whole inventory from the root folder by simple class name, such as
		// "VirtualMachine", and returns null when nothing matches, which the uninstall test relies
		// on.
		return type.cast(new InventoryNavigator(env.getServiceInstance().getRootFolder()).searchManagedEntity(type.getSimpleName(), name));
	}

	private static String cdrom(String svaName) throws IOException {
		// The reply begins with the HTTP status, so "200 " means the SVA's CD image is on
		// LocalDS_0 and "404 " means it is gone.
		return get("https://127.0.0.1/folder/" + svaName + "/cdrom.iso?dcPath=DC0&dsName=LocalDS_0");
	}

	@Test
	public void installPutsTheMarkedSVAOnTheHostAndRegistersIt() throws Exception {

		// With --force the certificate prompt is shown and the "Y" on stdin accepts it; exit
		// status 0 means success.
		assertEquals(0, run("Y\n", install("DC0_H0", "sva01", OVA, "--force")));
		VirtualMachine sva = find(VirtualMachine.class, "sva01");
		String moid = sva.getMOR().getVal();
		assertTrue(output.contains("Installed SVA sva01 (" + moid + ") on host DC0_H0, IP 127.0.10.5"));
		assertEquals(VirtualMachinePowerState.poweredOn, sva.getRuntime().getPowerState());
		assertEquals("127.0.10.5", sva.getGuest().getIpAddress());

		Map<String, Object> extraConfig = new HashMap<String, Object>();
		// Flattens extra config into a map so that the two marker keys can be looked up.
		for (OptionValue option : sva.getConfig().getExtraConfig()) extraConfig.put(option.getKey(), option.getValue());
		assertEquals("TRUE", extraConfig.get("symantec.security"));
		assertEquals("TRUE", extraConfig.get("vmsafe.enable"));

		String iso = null;
		for (VirtualDevice device : sva.getConfig().getHardware().getDevice()) {
			// Every CD-ROM is taken to have an ISO backing; with several, the last one seen wins.
			if (device instanceof VirtualCdrom) iso = ((VirtualCdromIsoBackingInfo) device.getBacking()).getFileName();
		}
		assertEquals("[LocalDS_0] sva01/cdrom.iso", iso);
		String cd = cdrom("sva01");
		// The ISO must hold both files given as --sylink and --content-manager.
		assertTrue(cd.startsWith("200 ") && cd.contains("sylink.xml") && cd.contains("contentmgr.dat"));

		assertTrue(get(ACTIVATED).contains("<moid>" + moid + "</moid>"));
		assertTrue(get(LOCATION).contains("<ip>169.254.1.40</ip><port>48651</port>"));

		// A second install on the same host exits with 1 and names the SVA already there.
		assertEquals(1, run("Y\n", install("DC0_H0", "sva02", OVA, "--force")));
		assertTrue(output.contains("Host DC0_H0 already has an SVA: sva01"));
	}

	@Test
	public void uninstallRemovesTheSVAWithItsCDAndDeactivatesIt() throws Exception {

		assertEquals(0, run("Y\n", install("DC0_C0_H0", "sva03", OVA, "--force")));
		String moid = find(VirtualMachine.class, "sva03").getMOR().getVal();
		HostSystem host = find(HostSystem.class, "DC0_C0_H0");
		// Counted before uninstall so that exactly one VM can be shown to go.
		int vms = host.getVms().length;

		// The password comes from the option, so no stdin is needed.
		assertEquals(0, run("", command("uninstall", "DC0_C0_H0", "--vshield-password", "default")));
		assertTrue(output.contains("Removed SVA sva03 (" + moid + ") from host DC0_C0_H0"));
		assertNull(find(VirtualMachine.class, "sva03"));
		assertEquals(vms - 1, host.getVms().length);
		// The CD image goes with the VM, so the datastore now answers 404.
		assertTrue(cdrom("sva03").startsWith("404 "));
		assertFalse(get(ACTIVATED).contains(moid));

		// Uninstalling again finds nothing and fails.
		assertEquals(1, run("", command("uninstall", "DC0_C0_H0", "--vshield-password", "default")));
		assertTrue(output.contains("No SVA is installed on host DC0_C0_H0"));
	}

	@Test
	public void anOvaWithAnotherCertificateNeedsForceAndYes() {

		// Without --force a certificate mismatch fails at once; with --force, answering N aborts.
		assertEquals(1, run("", install("DC0_C0_H1", "sva04", OVA)));
		assertTrue(output.contains("bad certificate, fingerprint: "));
		assertEquals(1, run("N\n", install("DC0_C0_H1", "sva04", OVA, "--force")));
		assertTrue(output.contains("Installation aborted on host 127.0.0.1 due to SVA certificate error."));
	}

	@Test
	public void filesThatDoNotMatchTheManifestAreRefused() throws IOException {

		// Growing either the descriptor or the disk by one byte must fail the manifest check for
		// that file by name.
		assertEquals(1, run("Y\n", install("DC0_C0_H1", "sva05", repack("sva.ovf"), "--force")));
		assertTrue(output.contains("sva.ovf manifest SHA fails."));
		assertEquals(1, run("Y\n", install("DC0_C0_H1", "sva05", repack("sva-disk1.vmdk"), "--force")));
		assertTrue(output.contains("sva-disk1.vmdk manifest SHA fails."));
	}

	@Test
	public void theVShieldManagerPasswordIsCheckedAndAskedForAgain() {

		// A wrong password given as an option fails without any prompt.
		assertEquals(1, run("", command("uninstall", "DC0_C0_H2", "--vshield-password", "wrong")));
		assertTrue(output.contains("Authentication failed"));
		// With no --vshield-password the password is read from stdin; two wrong answers end with
		// the maximum-attempts message.
		assertEquals(1, run("wrong\nwrong\n", command("uninstall", "DC0_C0_H2")));
		assertTrue(output.contains("Maximum password attempt faild"));
		// A wrong answer then the right one goes on, and the run reaches the host's SVA check.
		assertEquals(1, run("wrong\ndefault\n", command("uninstall", "DC0_C0_H2")));
		assertTrue(output.contains("Password incorrect, try again."));
		assertTrue(output.contains("No SVA is installed on host DC0_C0_H2"));
	}

	@Test
	public void anUnknownHostIsReportedWithTheHostsThatExist() {

		assertEquals(1, run("", command("uninstall", "DC9_H9", "--vshield-password", "default")));
		// contains only matches the start of the list, so more host names may follow it.
		assertTrue(output.contains("Unknown host 'DC9_H9'; choose one of: DC0_H0, DC0_C0_H0"));
	}

	/** Returns a copy of the test OVA in which one file has a byte more than the manifest says */
	private static String repack(String changed) throws IOException {

		// Deleted when the JVM exits.
		File ova = File.createTempFile("changed", ".ova");
		ova.deleteOnExit();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(OVA));
				TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(ova))) {
			TarArchiveEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// The tar stream reads only to the end of the current entry, so this is one file's
				// bytes.
				byte[] data = in.readAllBytes();
				// Appends one zero byte, so for example an entry of 1000 bytes becomes 1001 and
				// its SHA no longer matches the manifest.
				if (entry.getName().equals(changed)) data = Arrays.copyOf(data, data.length + 1);
				// A fresh header is built so that the size set next matches the changed data;
				// mode, time and owner are not carried over.
				TarArchiveEntry copy = new TarArchiveEntry(entry.getName());
				// Must be set before putArchiveEntry, because the tar stream refuses writes beyond
				// the size in the header.
				copy.setSize(data.length);
				out.putArchiveEntry(copy);
				out.write(data);
				out.closeArchiveEntry();
			}
		}
		return ova.getPath();
	}
}
