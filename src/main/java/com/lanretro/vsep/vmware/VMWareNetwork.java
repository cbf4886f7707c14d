/*
 * Wraps one network of a host so that it can be chosen by name through toString, and so that
 * uploadOVF can map an OVF network to its managed object.
 */
package com.lanretro.vsep.vmware;

import com.lanretro.vsep.IVirtualNetwork;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * Represents a VMWare network of a host
 */
public class VMWareNetwork implements IVirtualNetwork {

	/** Internal reference to the underlying vijava Network object */
	private final Network network;

	/**
	 * @param serviceInstance the vCenter connection the network was read through
	 * @param network the network
	 */
	public VMWareNetwork(ServiceInstance serviceInstance, Network network) {

		this.network = network;
	}

	@Override
	public String getName() {

		return network.getName();
	}

	@Override
	public String toString() {

		return getName();
	}

	/**
	 * uploadOVF uses this object's MOR in the OVF network mapping.
	 */
	Network getNetwork() {

		return network;
	}
}
