/*
 * Wraps one datastore of a host and imports the SVA onto it. The OVA, a tar file, is unpacked into
 * a temporary folder, and vCenter's OVF manager turns the descriptor into an import spec and a
 * lease. Each file of the lease is checked against the manifest's SHA1 and then uploaded over
 * https. For the SVA, uploadOVF then customises the VM, gives it its configuration CD and marks
 * it. The other helpers point a VM's CD-ROM at an ISO on the datastore and delete datastore files,
 * each waiting for its vCenter task.
 */
package com.lanretro.vsep.vmware;

import com.lanretro.vsep.GlobalSettings;
import com.lanretro.vsep.IDatastore;
import com.lanretro.vsep.IVirtualNetwork;
import com.lanretro.vsep.VSEPException;
import com.lanretro.vsep.installer.Arguments;
import com.lanretro.vsep.installer.Log4j;
import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.OvfNetworkMapping;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualMachine;

import de.tu_darmstadt.informatik.rbg.mhartle.sabre.HandlerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a VMWare datastore of a host: the SVA's OVA is imported onto it
 */
public class VMWareDatastore implements IDatastore {

	/** Log4j logger to log info messages */
	private static final Logger logger = Log4j.getLogger(VMWareDatastore.class);

	/**
	 * Network values handed to customize for the SVA; the keys host.sva.netmask and
	 * host.sva.gateway in the settings file override them.
	 */
	private static final String SVA_NETMASK = GlobalSettings.getStringSetting("host.sva.netmask", "255.255.0.0");

	private static final String SVA_GATEWAY = GlobalSettings.getStringSetting("host.sva.gateway", "169.254.1.1");

	/**
	 * Namespace used to find the OVF's Network elements and their name attributes.
	 */
	private static final String OVF_NAMESPACE = "http://schemas.dmtf.org/ovf/envelope/1";

	/**
	 * env supplies the vCenter service instance, used for the OVF manager, the file manager and
	 * the session cookie; host supplies the resource pool, data center, private network and host
	 * object.
	 */
	private final VMWareEnv env;
	private final VMWareHost host;

	/** Internal reference to the underlying vijava Datastore object */
	private final Datastore datastore;

	public VMWareDatastore(VMWareEnv env, VMWareHost host, Datastore datastore) {

		this.env = env;
		this.host = host;
		this.datastore = datastore;
	}

	@Override
	public String getName() {

		return datastore.getName();
	}

	/**
	 * The name is what Installer.choose compares with --datastore.
	 */
	@Override
	public String toString() {

		return getName();
	}

	/**
	 * Unpacks the OVA (a tar file) into a new temporary folder
	 * @return the folder
	 */
	File unTarOva(Arguments args) throws IOException {

		// Each call makes a fresh folder; uploadOVF has the host delete the OVF's folder only for
		// the SVA.
		File folder = Files.createTempDirectory("sva-ova").toFile();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(args.ovaPath))) {

			TarArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {

				// Directories, links and other entries that are not plain files are skipped.
				if (!entry.isFile()) continue;
				// Only the last part of each entry's path is kept, so every file lands directly in
				// the folder, and two entries with the same base name make Files.copy throw
				// FileAlreadyExistsException. Files.copy reads the tar stream only to the end of
				// the current entry.
				Files.copy(tar, new File(folder, new File(entry.getName()).getName()).toPath());
			}
		}
		return folder;
	}

	/**
	 * Imports the OVF into the host's resource pool on this datastore, uploading its files after
	 * checking each against the manifest. The SVA is then customized, given its CD and marked, and
	 * the unpacked OVA folder is deleted.
	 * @param net	network of the OVF's first network; its second goes on the private port group
	 * @param manifest	the manifest's entries, such as SHA1(disk.vmdk) to the file's hash
	 * @return the imported virtual machine
	 */
	VMWareVM uploadOVF(Arguments args, InetAddress hostAddr, String ovfPath, String vmName, IVirtualNetwork net,
			boolean isSVA, Map<String, String> manifest)
			throws IOException, VSEPException, InterruptedException, ParserConfigurationException, SAXException {

		File ovfFile = new File(ovfPath);
		// The descriptor goes to createImportSpec as text, read as UTF-8.
		String ovfDescriptor = new String(Files.readAllBytes(ovfFile.toPath()), StandardCharsets.UTF_8);

		// The SVA's second network must go on the host's private port group; without it, the
		// import stops before anything is created in vCenter.
		VMWareNetwork privateNetwork = host.getPrivateNetwork();
		if (privateNetwork == null) {
			throw new VSEPException("Port group " + VMWareHost.VMSERVICE_PORTGROUP_NAME + " not found on host " + host
					+ ": install vShield Endpoint on the host first");
		}

		// Only the OVF's first two networks, in document order, are mapped: with networks [A, B,
		// C], A goes to the chosen network, B to the private port group, and C gets no mapping.
		List<String> ovfNetworks = readOvfNetworks(ovfFile);
		if (ovfNetworks.size() < 2) throw new VSEPException("The OVF must have two networks: " + ovfNetworks);
		OvfNetworkMapping[] mapping = new OvfNetworkMapping[2];
		// The cast requires net to be a VMWareNetwork; any other IVirtualNetwork throws
		// ClassCastException.
		VMWareNetwork[] networks = { (VMWareNetwork) net, privateNetwork };
		for (int i = 0; i < 2; i++) {
			mapping[i] = new OvfNetworkMapping();
			mapping[i].setName(ovfNetworks.get(i));
			mapping[i].setNetwork(networks[i].getNetwork().getMOR());
		}

		OvfCreateImportSpecParams params = new OvfCreateImportSpecParams();
		params.setHostSystem(host.getMOR());
		params.setLocale("US");
		params.setEntityName(vmName);
		params.setDeploymentOption("");
		params.setNetworkMapping(mapping);

		ResourcePool resourcePool = host.getResourcePool();
		Folder vmFolder = host.getDataCenter().getVmFolder();
		// vCenter checks the descriptor against the pool, datastore and mappings, and returns the
		// import spec together with the files to upload.
		OvfCreateImportSpecResult importSpec = env.getServiceInstance().getOvfManager().createImportSpec(
				ovfDescriptor, resourcePool, datastore, params);
		// Only the first error is put into the message.
		if (importSpec.getError() != null && importSpec.getError().length > 0) {
			throw new VSEPException("Cannot import " + ovfFile.getName() + ": " + importSpec.getError()[0].getLocalizedMessage());
		}

		// importVApp creates the VM and returns a lease, which this method ends with complete or
		// abort.
		HttpNfcLease lease = resourcePool.importVApp(importSpec.getImportSpec(), vmFolder, host.getHostSystem());
		while (lease.getState() == HttpNfcLeaseState.initializing) Thread.sleep(500);
		// The state is polled every 500 ms while it is initializing; any state other than ready
		// fails the import.
		if (lease.getState() != HttpNfcLeaseState.ready) {
			throw new VSEPException("Import of " + vmName + " failed: " + lease.getError().getLocalizedMessage());
		}

		// The lease info holds the device URLs the files are uploaded to.
		HttpNfcLeaseInfo leaseInfo = lease.getInfo();
		try {

			uploadFiles(leaseInfo, importSpec.getFileItem(), ovfFile.getParentFile(), hostAddr, manifest);

		} catch (IOException | VSEPException e) {

			// A failed upload aborts the lease with the failure message, which tells vCenter the
			// import failed, and then the same exception is rethrown.
			LocalizedMethodFault fault = new LocalizedMethodFault();
			fault.setLocalizedMessage(e.getMessage());
			lease.httpNfcLeaseAbort(fault);
			throw e;
		}
		// Completing the lease ends the import; only after this is the VM wrapped and used.
		lease.httpNfcLeaseComplete();

		// The new VM is the lease's entity, reached through the lease's own server connection.
		VMWareVM vm = new VMWareVM(env, host, new VirtualMachine(lease.getServerConnection(), leaseInfo.getEntity()));
		// For the SVA only, the steps run in this order: customize, build and attach the CD, mark
		// the VM, and delete the folder.
		if (isSVA) {

			// VMWareHost.SVA_IP is used with the configured netmask and gateway.
			vm.customize(args, VMWareHost.SVA_IP, SVA_NETMASK, SVA_GATEWAY);
			try {
				vm.createAndUploadCDIso(args, this, vmFolder);
			} catch (HandlerException e) {
				// The ISO library's HandlerException becomes a VSEPException that keeps its
				// message.
				throw new VSEPException("Cannot create the SVA's CD: " + e.getMessage());
			}
			vm.markAsSVA();
			// This is the OVF's own folder, which is the unpacked OVA folder when the path came
			// from unTarOva.
			host.deleteDirectory(ovfFile.getParentFile());
		}
		return vm;
	}

	/** Returns the names of the OVF's networks, in the order of its NetworkSection */
	private static List<String> readOvfNetworks(File ovfFile) throws ParserConfigurationException, SAXException, IOException {

		// getElementsByTagNameNS only matches when the parser is namespace-aware.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Takes every Network element in the OVF namespace, in document order, including ones
		// outside the NetworkSection.
		NodeList nodes = factory.newDocumentBuilder().parse(ovfFile).getElementsByTagNameNS(OVF_NAMESPACE, "Network");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) names.add(((Element) nodes.item(i)).getAttributeNS(OVF_NAMESPACE, "name"));
		return names;
	}

	/**
	 * Puts each file of the lease's device URLs, after checking its SHA1 against the manifest
	 */
	private void uploadFiles(HttpNfcLeaseInfo leaseInfo, OvfFileItem[] fileItems, File folder, InetAddress hostAddr,
			Map<String, String> manifest) throws IOException, VSEPException {

		// The vCenter login's session cookie authorises the upload requests.
		String cookie = env.getServiceInstance().getServerConnection().getVimService().getWsc().getCookie();
		// Each device URL is paired with the file items whose device id equals its import key;
		// null file items are treated as none, so nothing is uploaded.
		for (HttpNfcLeaseDeviceUrl deviceUrl : leaseInfo.getDeviceUrl()) {

			for (OvfFileItem item : fileItems == null ? new OvfFileItem[0] : fileItems) {

				if (!item.getDeviceId().equals(deviceUrl.getImportKey())) continue;

				File file = new File(folder, item.getPath());
				String sha1 = VMWareHost.convertToHex(sha1(file));
				// The manifest key is "SHA1(" plus the item's path plus ")", for example
				// SHA1(disk.vmdk), and the comparison with the hex digest is exact. A missing
				// entry or a different hash stops the upload before any byte of that file is sent.
				if (!sha1.equals(manifest.get("SHA1(" + item.getPath() + ")"))) {
					throw new VSEPException(item.getPath() + " manifest SHA fails.");
				}

				// The "*" in the device URL is replaced by the host's address, so the file goes
				// straight to the host.
				String url = deviceUrl.getUrl().replace("*", hostAddr.getHostAddress());
				logger.debug("Uploading " + file + " to " + url);
				put(url, file, cookie);
			}
		}
	}

	private static byte[] sha1(File file) throws IOException {

		try (InputStream in = new FileInputStream(file)) {

			// Every Java platform must provide SHA-1; the checked exception is wrapped as
			// IOException anyway.
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// The file is hashed in 8 KB reads, so large disks are never held in memory.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) digest.update(buffer, 0, len);
			return digest.digest();

		} catch (NoSuchAlgorithmException e) {

			throw new IOException(e);
		}
	}

	private static void put(String url, File file, String cookie) throws IOException {

		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		try {

			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			// Fixed-length streaming sends Content-Length from the file size and streams the file
			// without buffering it whole.
			conn.setFixedLengthStreamingMode(file.length());
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Content-Type", "application/x-vnd.vmware-streamVmdk");
			// The body is fully written and closed before getResponseCode reads the answer.
			try (OutputStream out = conn.getOutputStream()) {
				Files.copy(file.toPath(), out);
			}
			// Any status of 400 or more fails the upload, and uploadOVF then aborts the lease.
			if (conn.getResponseCode() >= 400) {
				throw new IOException("Upload of " + file.getName() + " failed: " + conn.getResponseCode() + " " + conn.getResponseMessage());
			}

		} finally {

			// The connection is released on errors too.
			conn.disconnect();
		}
	}

	/**
	 * Backs the VM's CD-ROM with the ISO file, connected at power-on
	 * @param isoPath	the ISO in datastore notation, for example "[datastore1] sva/cdrom.iso"
	 */
	void connectVirtualCDToISO(VirtualMachine vm, String isoPath) throws VSEPException, RemoteException {

		// Only the first CD-ROM found is changed; the method returns after reconfiguring it.
		for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {

			if (!(device instanceof VirtualCdrom)) continue;

			VirtualCdromIsoBackingInfo backing = new VirtualCdromIsoBackingInfo();
			backing.setFileName(isoPath);
			device.setBacking(backing);
			// The device must have a connectable; starting connected makes the ISO present at
			// power-on.
			device.getConnectable().setStartConnected(true);

			VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
			// edit changes the existing CD-ROM instead of adding a device.
			deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
			deviceSpec.setDevice(device);
			VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
			spec.setDeviceChange(new VirtualDeviceConfigSpec[] { deviceSpec });
			try {
				// Blocks until vCenter finishes; a failed task throws RemoteException from
				// waitForTask.
				VMWareUtilities.waitForTask(vm.reconfigVM_Task(spec));
			} catch (InterruptedException e) {
				throw new VSEPException(e);
			}
			return;
		}
		// Reached only when no device is a VirtualCdrom.
		throw new VSEPException("The virtual machine " + vm.getName() + " has no CD-ROM");
	}

	/**
	 * Deletes a file of the datastore
	 * @param path	the file in datastore notation, for example "[datastore1] sva/cdrom.iso"
	 */
	void deleteDatastoreFile(String path, Datacenter datacenter) throws RemoteException, InterruptedException {

		// Blocks until the deletion ends; a failure arrives as RemoteException.
		VMWareUtilities.waitForTask(env.getServiceInstance().getFileManager().deleteDatastoreFile_Task(path, datacenter));
	}
}
