/*
 * Contract for a virtual machine: its name, id and address, its power state, whether it is the
 * SVA, and its removal.
 */
package com.lanretro.vsep;

/**
 * A virtual machine
 */
public interface IVirtualMachine {

	enum POWER_STATE { ON, OFF, SUSPEND, UNKNOWN }

	POWER_STATE getPowerState();

	void setPowerState(POWER_STATE state) throws VSEPException;

	boolean isSecurityVirtualMachine();

	String getName();

	void destroy() throws VSEPException;

	String getIP();

	String getID();

	boolean equalsVMName(String aName);
}
