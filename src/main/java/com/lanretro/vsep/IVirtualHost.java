/*
 * Abstracts the host operations the installer drives: listing its virtual machines, datastores and
 * networks, finding, installing or upgrading the SVA, and registering or unregistering it with
 * vShield Manager. The installer calls validateVSMPassword before it changes anything. On install
 * it then calls installSecurityVirtualAppliance, initialRegistration and
 * registerSecurityVirtualAppliance, in that order. On uninstall it calls unregisterSVA before the
 * SVA is powered off and destroyed.
 */
package com.lanretro.vsep;

import com.lanretro.vsep.installer.Arguments;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/**
 * A virtual host (physical host) that can run the Security Virtual Appliance (SVA)
 */
public interface IVirtualHost {

	List<IVirtualMachine> getVirtualMachines() throws VSEPException;

	IVirtualMachine upgradeSecurityVirtualMachine(IVirtualMachine sva, String vmName, String vmPassword, String ovaFilePath)
			throws VSEPException;

	void validateVSMPassword(Arguments args) throws VSEPException, InterruptedException;

	void initialRegistration(Arguments args) throws VSEPException, InterruptedException;

	/**
	 * protectedVirtualMachines maps a running count 0, 1, 2… to virtual machine ids, as the
	 * installer's uninstall builds it.
	 */
	void unregisterSVA(Arguments args, Map<Integer, String> protectedVirtualMachines) throws VSEPException;

	void registerSecurityVirtualAppliance(Arguments args, IVirtualMachine tpl, IDatastore ds, IVirtualNetwork net)
			throws VSEPException;

	IVirtualMachine installSecurityVirtualAppliance(Arguments args, InetAddress hostAddr, IDatastore ds, IVirtualNetwork net)
			throws VSEPException;

	String getName();

	List<IDatastore> getDatastores() throws VSEPException;

	boolean isCompatibleWithSecurityVirtualMachine();

	IVirtualMachine getSVA() throws VSEPException;

	String getID();

	List<IVirtualNetwork> getNetworks() throws VSEPException;
}
