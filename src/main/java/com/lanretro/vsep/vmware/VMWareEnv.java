/*
 * Holds one vCenter login and builds the list of hosts through it. The vmware classes here reach
 * vCenter through getServiceInstance. logout ends the session and has to be called once the work
 * is done, as the installer does in finally.
 */
package com.lanretro.vsep.vmware;

import com.lanretro.vsep.VSEPException;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The VMWare environment: a session with the vCenter server that manages the hosts
 */
public class VMWareEnv {

	/** Internal reference to the underlying vijava ServiceInstance object */
	private final ServiceInstance serviceInstance;

	/**
	 * Logs in to vCenter. Its certificate is not checked, here and for every later https connection.
	 * @param address vCenter address
	 */
	public VMWareEnv(String address, String username, String password) throws VSEPException {

		try {

			serviceInstance = new ServiceInstance(new URL("https://" + address + "/sdk"), username, password, true);

		} catch (Exception e) {

			// Any failure, whether a wrong address or bad credentials, becomes one VSEPException
			// whose text includes the cause.
			throw new VSEPException("Unable to connect to vCenter " + address + ": " + e);
		}
	}

	public ServiceInstance getServiceInstance() {

		return serviceInstance;
	}

	/**
	 * Returns the hosts that vCenter manages
	 */
	public List<VMWareHost> getHosts() throws VSEPException {

		try {

			// The search starts at the root folder, so hosts of every data center are returned.
			ManagedEntity[] entities = new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntities("HostSystem");
			List<VMWareHost> hosts = new ArrayList<VMWareHost>(entities.length);
			// Each host gets this env so it can use the same session.
			for (ManagedEntity entity : entities) hosts.add(new VMWareHost(this, (HostSystem) entity));
			return hosts;

		} catch (Exception e) {

			// Any failure of the search becomes a VSEPException.
			throw new VSEPException(e);
		}
	}

	public void logout() {

		serviceInstance.getServerConnection().logout();
	}
}
