/*
 * Contract for a network of a host, known only by its name.
 */
package com.lanretro.vsep;

/**
 * A network of a virtual host
 */
public interface IVirtualNetwork {

	String getName();
}
